/*
 * Rebuilds the links between roles and transaction codes for one system and client from
 * authorization rows not yet transferred. main reads the system and client arguments, runs the
 * transfer, then closes the database and the log. The transfer reads each S_TCODE/TCD value of
 * every untransferred role. It turns each value into one of three insert-select statements,
 * depending on whether it is a range, a pattern or a single code, and queues it in a JDBC batch.
 * Per-role statements that flag old links and mark the role transferred are queued alongside. The
 * batches are sent in a fixed order, in chunks that split only between roles.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.Role;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RTR {
	
	/**
	 * Row count after which queued batches are sent at the next change of role; it is also the
	 * interval for progress logging.
	 */
	private static final int batchSizeMin = 10000;
	
	/**
	 * Links a role to every code from low to high, inclusive and compared as strings; an existing
	 * link is revived by clearing both delete flags. The parameters are role, then system and
	 * client to write, then system and client to filter, then low and high.
	 */
	private static final String SQL_low_high = 
			"INSERT INTO um_role_tcode (role_id, tcode_id, delete_flag, `system`, client, um_delete) "
			+ "SELECT ?, id, 0, ?, ?, 0 "
			+ "FROM um_tcode WHERE `system` = ? AND client = ? AND tcode BETWEEN ? AND ? AND nonexistent != 'X' "
			+ "ON DUPLICATE KEY UPDATE delete_flag=0, um_delete=0;";

	/**
	 * Same insert for codes matching a LIKE pattern; its sixth parameter is the low value with
	 * each '*' turned into '%'.
	 */
	private static final String SQL_wildcard = 
			"INSERT INTO um_role_tcode (role_id, tcode_id, delete_flag, `system`, client, um_delete) "
			+ "SELECT ?, id, 0, ?, ?, 0 "
			+ "FROM um_tcode WHERE `system` = ? AND client = ? AND tcode LIKE ? AND nonexistent != 'X' "
			+ "ON DUPLICATE KEY UPDATE delete_flag=0, um_delete=0;";

	/**
	 * Same insert for the one code equal to low; all three queries leave out codes flagged
	 * nonexistent 'X', so a value naming only such codes links nothing.
	 */
	private static final String SQL_low_only = 
			"INSERT INTO um_role_tcode (role_id, tcode_id, delete_flag, `system`, client, um_delete) "
			+ "SELECT ?, id, 0, ?, ?, 0 "
			+ "FROM um_tcode WHERE `system` = ? AND client = ? AND tcode = ? AND nonexistent != 'X' "
			+ "ON DUPLICATE KEY UPDATE delete_flag=0, um_delete=0;";

	/**
	 * Command line that runs this class: the shared Java includes with this class path appended.
	 */
	static String getExecutionString() {
		return Config.getJavaStandardIncludes() + " um/dashboard/RTR ";
	}
	
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");

		Log.log("RTR starting transfer for " + system + " / " + client );
		transferUMRoleTcodeRanges( system,  client );
		Log.log("RTR ending transfer for " + system + " / " + client );
		
		DB.close();
		Log.close();
	}
	
	private static void transferUMRoleTcodeRanges(String system, String client) {
		Log.log("RTR transferUMRoleTcodeRanges for " + system + " / " + client + "." );
		
		// Get the total number of roles to be extracted.
		int count = 0;
		// The count is only logged, because the transfer below reads its rows itself; on an
		// SQLException the count stays 0 and the transfer still runs.
		try {
			PreparedStatement countStmt = DB.prepareStatement("SELECT COUNT(DISTINCT role_id) AS total FROM um_role_auth JOIN um_role ON um_role.id = um_role_auth.role_id WHERE" + 
					"\t`system` = ? AND client = ? AND transferred = 0 AND um_role_auth.um_delete = 0 AND " + 
					"\t\t`object` = 'S_TCODE' AND `field` = 'TCD' ;");
			countStmt.setString(1, system);
			countStmt.setString(2, client);
			ResultSet countResult = countStmt.executeQuery();
			if (countResult.next()) {
				count = countResult.getInt(1);
			}
			countResult.close();
			countStmt.close();
		} catch (SQLException e) {
			Log.logException(e);
		}
		Log.log("Found " + count + " untransferred roles in um_role_auth for " + system + " / " + client +"." );
		
		
		
		int i = 0;
		
		try {
			
			// Same filter as the count, but one row per authorization value, so a role appears
			// once for each of its low/high pairs.
			PreparedStatement rolesStmt = DB.prepareStatement("SELECT role_id, low, high FROM um_role_auth JOIN um_role ON um_role.id = um_role_auth.role_id WHERE" + 
					"\t`system` = ? AND client = ? AND transferred = 0 AND um_role_auth.um_delete = 0 AND " + 
					"\t\t`object` = 'S_TCODE' AND `field` = 'TCD' ;");
			rolesStmt.setString(1, system);
			rolesStmt.setString(2, client);
			ResultSet roles = rolesStmt.executeQuery();
			
			// The batches go out in this order: flag all of a role's links um_delete=1, insert the
			// links, which reset um_delete=0 on duplicates, then mark the role transferred. A link
			// whose code is no longer granted therefore keeps um_delete=1.
			PreparedStatement um_delete = DB.prepareStatement("UPDATE um_role_tcode SET um_delete=1 WHERE role_id IN (?);");
			PreparedStatement low_high = DB.prepareStatement( SQL_low_high );
			PreparedStatement wildcard = DB.prepareStatement( SQL_wildcard );
			PreparedStatement low_only = DB.prepareStatement( SQL_low_only );
			PreparedStatement transferred = DB.prepareStatement("UPDATE um_role_auth SET transferred=1 WHERE role_id IN (?);");
			
			// last_id detects a change of role; currentCounter counts rows queued since the last
			// send, while i counts all rows.
			int last_id = 0;
			int currentCounter = 0;
			int role_id = 0;
			
			while ( roles.next() ) {
				
				role_id = roles.getInt("role_id");
				// Whenever role_id differs from the previous row, the flag and transferred
				// statements are queued for it. A role's rows are handled as one group only while
				// they arrive consecutively.
				if (role_id != last_id ) {
					
					// The check happens only at a change of role, so one role's rows never span
					// two sends. With 10,003 rows queued, the first row of the next role sends
					// them all, then starts a new batch with its own rows and the counter at 0.
					if (currentCounter > batchSizeMin ) {
						
						Log.log("Prepared " + i + " batch statements and will now send batch of " + currentCounter + ".");
						Log.log("Marking roles as deleted in um_role.");
						um_delete.executeBatch();
						Log.log("Sending batch of " + currentCounter + ". " + i + " statements send to database in batches." );
						Log.log("Sending Low high.");
						low_high.executeBatch();
						Log.log("Low high done. Sending wildcard.");
						wildcard.executeBatch();
						Log.log("Wildcard done. Sending low only.");
						low_only.executeBatch();
						Log.log("Low only done. Setting roles to transferred.");
						transferred.executeBatch();
						Log.log("Transferred done. Clearing batches.");
						
						um_delete.clearBatch();
						low_high.clearBatch();
						wildcard.clearBatch();
						low_only.clearBatch();
						transferred.clearBatch();
						
						currentCounter = 0;
						Log.log("Batches clear.");
					}
					
					
					
					um_delete.setInt(1, role_id);
					um_delete.addBatch();
					transferred.setInt(1, role_id);
					transferred.addBatch();
					last_id = role_id;
				} 
				
				String low = roles.getString("low");
				String high = roles.getString("high");

				// A non-empty high makes the value a range. Otherwise a '*' in low makes it a
				// pattern, so 'SU*' becomes 'SU%'. Otherwise low is taken as one code.
				if ( high.length() > 0 ) {
					low_high.setInt(1, role_id);
					low_high.setString(2,  system);
					low_high.setString(3,  client);
					low_high.setString(4,  system);
					low_high.setString(5,  client);
					low_high.setString(6,  low);
					low_high.setString(7,  high);
					low_high.addBatch();
				} else if (low.indexOf('*') > -1) {
					wildcard.setInt(1, role_id);
					wildcard.setString(2,  system);
					wildcard.setString(3,  client);
					wildcard.setString(4,  system);
					wildcard.setString(5,  client);
					wildcard.setString(6,  low.replace('*','%'));
					wildcard.addBatch();
				} else if (low.length() > 0) {
					low_only.setInt(1, role_id);
					low_only.setString(2,  system);
					low_only.setString(3,  client);
					low_only.setString(4,  system);
					low_only.setString(5,  client);
					low_only.setString(6,  low);
					low_only.addBatch();
				} else {
					// Nothing is inserted here, but the role's flag and transferred statements
					// were queued at its first row. If no other value of the role inserts a link,
					// all its existing links stay flagged um_delete=1.
					Role r = Role.getById(role_id);
					if ( r == null ) {
						Log.log("RTR low and/or high are both empty. Role id = " + role_id + ". Data will be ignored. Role likely does not exist.");
					} else {
						Log.log("RTR low and/or high are both empty. Role id = " + role_id + ". Data will be ignored for role " + r.toString() + "." );
					}
				}
				i++;
				currentCounter++;
				
				// Progress is logged every 10,000 rows, counted over the whole run rather than per
				// batch.
				if ( (i % batchSizeMin) == 0) {
					Log.log("Prepared " + i + " batch statements so far." );
				}
			}
			// Sends whatever was queued after the last change-of-role send, in the same order as
			// the send inside the loop.
			Log.log("Prepared " + i + " batch statements and will now send final batch of " + currentCounter + ".");
			Log.log("Marking roles as deleted in um_role.");
			um_delete.executeBatch();
			Log.log("Sending batch of " + currentCounter + ". " + i + " statements send to database in batches." );
			Log.log("Sending Low high.");
			low_high.executeBatch();
			Log.log("Low high done. Sending wildcard.");
			wildcard.executeBatch();
			Log.log("Wildcard done. Sending low only.");
			low_only.executeBatch();
			Log.log("Low only done. Setting roles to transferred.");
			transferred.executeBatch();
			Log.log("Transferred done. Closing statements.");
			
			um_delete.close();
			low_high.close();
			wildcard.close();
			low_only.close();
			transferred.close();
			roles.close();
			rolesStmt.close();
			
		} catch (SQLException e) {
			// An SQLException from reading or sending ends the transfer here and skips the
			// remaining sends and closes.
			Log.log("roles.next() Failed in um.etl.RTR!" );
			Log.logException(e);
		} 
		
		Log.log("RTR done.\n" );
	}
}
