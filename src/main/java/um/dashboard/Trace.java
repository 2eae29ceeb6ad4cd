/*
 * Rebuilds a table for one system and client that lists each user with the date that user was last
 * seen in the usage data. The table is dropped and recreated from um_user with every
 * last_active_date null. Then, if the usage table exists and has dated rows, each user's latest
 * usage date is written back in one batched update. Users absent from the usage data keep a null
 * date.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import um.Usage;

public class Trace {

	static String getExecutionString() {
		return Config.getJavaStandardIncludes() + " um/dashboard/Trace ";
	}

	static String getInActiveUsersTable(String system, String client) {
		// Lowercases both parts, doubles any backticks and wraps the name in backticks; system PRD
		// and client 100 give `um_dash_inactive_users_prd_100`.
		return "`um_dash_inactive_users_" + system.toLowerCase().replace("`", "``") + "_" + client.toLowerCase().replace("`", "``") + "`";
	}
	
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");

		cn.Log.log("Trace starting for " + system + " / " + client );
		trace( system,  client );
		cn.Log.log("Trace ending for " + system + " / " + client );
		
		cn.DB.close();
		cn.Log.close();
	}
	
	private static void trace(String system, String client ) {
		cn.Log.log("Trace buildUsageDates." );

		String inActiveUsersTable = getInActiveUsersTable(system, client);
		
		cn.Log.log("Dropping " + inActiveUsersTable );
		
		// Dropping first means the CREATE TABLE ... SELECT below builds a fresh table on every
		// run.
		DB.update("DROP TABLE IF EXISTS " + inActiveUsersTable);
			

		cn.Log.log("Creating "  + inActiveUsersTable + " with um_user data and null as last active date." );
		try {
			// The user column is a binary-collated primary key, so names that differ only in case
			// stay distinct users; the SELECT fills it with this system's and client's um_user
			// rows.
			PreparedStatement create = DB.prepareStatement(
					"CREATE TABLE " + inActiveUsersTable + " (" +
					" `user` varchar(12) COLLATE utf8mb4_bin NOT NULL, " +
					" `last_active_date` date, " +
					" `um_delete` tinyint(4), " +
					" PRIMARY KEY (user) ) " +
					"SELECT um_user.user, null AS last_active_date, um_user.um_delete FROM um_user WHERE `system`= ? AND client = ? ;" );
			create.setString(1, system);
			create.setString(2, client);
			create.executeUpdate();
			create.close();
		} catch (SQLException e) {
			cn.Log.log("FAILED! Trace creating " + inActiveUsersTable + " failed.");
			cn.Log.logException(e);
		}
			
		cn.Log.log("Populating max last_active_date for " + system + " / " + client );
		String usageTable = Usage.getUsageTable( system,  client );
			
		if ( DB.isTable( usageTable ) ) {
			// Rows dated '0000-00-00' are excluded, so they never count as a user's latest or
			// earliest date.
			ResultSet data = DB.getData("SELECT user, MAX(date) AS max, MIN(date) AS min FROM `" + usageTable.replace("`", "``") + "` WHERE `date` <> '0000-00-00' GROUP BY user;");
			int total = DB.resultSetGetSize( data );
			if ( total > 0 ) {
				PreparedStatement inActive = DB.prepareStatement( "UPDATE " + inActiveUsersTable + " SET last_active_date = ? WHERE user = ? ;");
				// higest and lowest only track the overall date range across all users for the log
				// line.
				Date higest = null;
				Date lowest = null;
				try {
					while ( data.next() ) {
						Date max = data.getDate("max");
						Date min = data.getDate("min");
						String user = data.getString("user");
						
						if ((higest == null && max != null) || max.compareTo(higest) > 0) {
							higest = max;
						}
						
						if ((lowest == null && min != null) || min.compareTo(lowest) < 0) {
							lowest = min;
						}
						
						// Each user's latest date is queued; a usage user with no row in the new
						// table updates nothing.
						inActive.setDate(1, max);
						inActive.setString(2, user);
						inActive.addBatch();
					}
					cn.Log.log(system + " / " + client + " had " + total + " records; max date: " + higest + "; min date: " +lowest );
					data.close();
					cn.Log.log("Saving user max dates for " + system + " / " + client);
					// The updates are sent together after reading finishes; an SQLException while
					// reading skips all of them.
					inActive.executeBatch();
				} catch (SQLException e) {
					cn.Log.log("FAILED! Trace reading user max dates or saving inactive users failed.");
					cn.Log.logException(e);
				}
			} else {
				cn.Log.log("NO VALUES TO CALCULATE FROM ON " + system + " / " + client  );
			}
		} else {
			cn.Log.log("NO USAGE EXISTS for " + system + " / " + client  );
		}
		
		cn.Log.log("Trace buildUsageDates DONE.\n" );
	}
	
}
