/*
 * Copies authorization fields, object classes and objects staged under one guiid into the sod_auth
 * tables of a system and client. Each of the three steps runs in its own transaction. Each step
 * flags every existing row of that system and client deleted, then upserts the staged rows, which
 * clears the flag, so rows no longer staged stay deleted. Fields and classes commit first because
 * the object step looks up their ids by name. A temp table is cleared only after its step commits.
 */
package um.dashboard;

import cn.Arguments;
import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TransferAuthObjectsAndFields {

	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		String guiid = myArgs.get("guiid");
		String system = myArgs.get("system");
		String client = myArgs.get("client");

		Log.log("TransferAuthObjectsAndFields starting transfer for " + system + " / " + client );
		transferAuthObjectsAndFields( system,  client, guiid );
		Log.log("TransferAuthObjectsAndFields ending transfer for " + system + " / " + client );
		
		DB.close();
		Log.close();
	}
	
	private static void transferAuthObjectsAndFields( String system, String client, String guiid) {
		cn.Log.log("Transfering fields using guiid '" + guiid + "'.");
		DB.transactionStart();
		update(
				"UPDATE sod_auth_field SET deleted=1 WHERE `system` = ? AND client = ?;",
				system, client
		);
		// An existing row is matched by the table's unique key, takes the staged text and is
		// undeleted.
		update(
				"INSERT INTO sod_auth_field (`system`, client, field, text) " +
				"SELECT ? AS `system`, ? AS `client`, `field`, `text` FROM temp_field AS t WHERE guiid = ? " +
				"ON DUPLICATE KEY UPDATE text=t.text, deleted=0;",
				system, client, guiid
		);
		if (!DB.transactionCommit()) {
			cn.Log.log("Transfering fields failed!");
		} else {
			// Staged fields are removed only after a successful commit, so a failed run leaves
			// them for another attempt.
			DB.clearTempTable(guiid, "temp_field");
		}
		
		cn.Log.log("Transfering object classes using guiid '" + guiid + "'.");
		DB.transactionStart();
		update(
				"UPDATE sod_auth_class SET deleted=1 WHERE `system` = ? AND client = ?;",
				system, client
		);
		update(
				"INSERT INTO sod_auth_class (`system`, client, class, text) " +
				"SELECT ? AS `system`, ? AS `client`, `class`, `text` FROM temp_object_class AS t WHERE guiid = ? " +
				"ON DUPLICATE KEY UPDATE text=t.text, deleted=0;",
				system, client, guiid
		);
		// Fill object class table with keys from object table with empty name if it does not exist
		update(
				"INSERT INTO sod_auth_class (`system`, client, class) " +
				"SELECT ? AS `system`, ? AS `client`, `class` FROM temp_object AS t WHERE guiid = ? " +
				"GROUP BY class ON DUPLICATE KEY UPDATE deleted=0;",
				system, client, guiid
		);
		if (!DB.transactionCommit()) {
			cn.Log.log("Transfering object classes failed!");
		} else {
			DB.clearTempTable(guiid, "temp_object_class");
		}
		
		cn.Log.log("Transfering objects - setting deleted = 1 in sod_auth_object for " + system + " / " + client + ".");
		DB.transactionStart();
		update(
				"UPDATE sod_auth_object SET deleted=1 WHERE `system` = ? AND client = ?;",
				system, client
		);
		
		cn.Log.log("Transfering objects - getting data.");
		// The eleven subqueries each take system and client, filling slots 0 to 21 in pairs, so
		// i=10 fills 20 and 21; guiid takes slot 22.
		String[] queryParams = new String[23];
		for (int i = 0; i < 11; i++) {
			queryParams[2 * i] = system;
			queryParams[2 * i + 1] = client;
		}
		queryParams[22] = guiid;
		// Class and field names become the ids of the rows committed above; a name with no match
		// gives NULL.
		ResultSet rs = query(
				"SELECT object, text, " +
				"(SELECT id FROM sod_auth_class WHERE `system` = ? AND client=? AND class=t.class) AS class_id, " +
				"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field1) AS field1, " +
				"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field2) AS field2, " +
				"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field3) AS field3, " +
				"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field4) AS field4, " +
				"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field5) AS field5, " +
				"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field6) AS field6, " +
				"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field7) AS field7, " +
				"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field8) AS field8, " +
				"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field9) AS field9, " +
				"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field10) AS field10 " +
				"FROM temp_object AS t WHERE guiid = ?; ",
				queryParams
		);
		int resultSize = DB.resultSetGetSize(rs);
		cn.Log.log("temp_object containing: " + resultSize + ". Preparing statements.");
		PreparedStatement ps = DB.prepareStatement(
				"INSERT INTO sod_auth_object ( " +
				"\t`deleted`, `system`, `client`, `class_id`, `object`, `text`, " +
				"\tfield1_id, field2_id, field3_id, field4_id, field5_id, " +
				"\tfield6_id, field7_id, field8_id, field9_id, field10_id " +
				") VALUES( " +
				"\t0, ?, ?, ?, ?, ?, " +
				"\t?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
				") ON DUPLICATE KEY UPDATE `deleted` = 0, " +
				"\t`text` = VALUES(`text`), " +
				"\t`field1_id` = VALUES(`field1_id`), " +
				"\t`field2_id` = VALUES(`field2_id`), " +
				"\t`field3_id` = VALUES(`field3_id`), " +
				"\t`field4_id` = VALUES(`field4_id`), " +
				"\t`field5_id` = VALUES(`field5_id`), " +
				"\t`field6_id` = VALUES(`field6_id`), " +
				"\t`field7_id` = VALUES(`field7_id`), " +
				"\t`field8_id` = VALUES(`field8_id`), " +
				"\t`field9_id` = VALUES(`field9_id`), " +
				"\t`field10_id` = VALUES(`field10_id`);"
		);
			
		int filledFields = 0;
		String field = "field";
		boolean objectsOk = true;
		try {
			while (rs.next()) {
				ps.setString(1, system);
				ps.setString(2, client);
				// getInt returns 0 when the class id is NULL.
				ps.setInt(3, rs.getInt(3));
				ps.setString(4, rs.getString(1));
				ps.setString(5, rs.getString(2));
				// Field i binds to parameter 5+i, so field1 to field10 fill parameters 6 to 15. An
				// empty id is bound as NULL, and only non-empty ids count toward filledFields.
				for (int i = 1; i <= 10; i++) {
					String fieldname = field + i;
					String content = rs.getString(fieldname);
					if (Utils.isEmpty(content)) {
						ps.setString(5+i, null);
					} else {
						ps.setInt(5+i, rs.getInt(fieldname));
						filledFields++;
					}
				}
				ps.addBatch();
			}
			rs.close();
		} catch (SQLException e) {
			cn.Log.log("transferAuthObjectsAndFields Preparing statements failed.");
			cn.Log.logException(e);
			objectsOk = false;
		}
		
		// The batch runs only when temp_object held rows for this guiid. A failed read or batch rolls
		// the objects back, deleted flags included, and keeps temp_object for another run.
		if (resultSize > 0) {
			cn.Log.log("Transfering objects - updating sod_auth_object with " + resultSize + " entries. Found " + filledFields + " fields.");
			try {
				// affectedRows has one entry per batched statement, so its length is the number of
				// statements sent, not the number of rows changed.
				int[] affectedRows = ps.executeBatch();
				cn.Log.log("Transfering objects - update of sod_auth_object affected " + affectedRows.length + " rows." );
			} catch (SQLException e) {
				cn.Log.log("transferAuthObjectsAndFields updating sod_auth_object failed.");
				cn.Log.logException(e);
				objectsOk = false;
			}
		}
		cn.Log.log("done tranferring objects - clearing temp_object");
		if (!objectsOk) {
			DB.transactionFailed();
		}
		if (!DB.transactionCommit()) {
			cn.Log.log("Transfering objects failed!");
		} else {
			DB.clearTempTable(guiid, "temp_object");
		}
		
		// Runs after the object step whether or not that step committed.
		DB.resetAutoIncrement("sod_auth_object", null);
	}
	
	/**
	 * Every parameter is bound as a string in the order given. An SQL error is logged and marks the
	 * open transaction, so its commit rolls back and the temp table is kept.
	 */
	private static void update(String sql, String... params) {
		DB.updateWithParams(sql, params);
	}
	
	/**
	 * Binds each parameter as a string at position i+1 and returns the open result set for the
	 * caller to read and close; on an SQLException it logs and returns null.
	 */
	private static ResultSet query(String sql, String... params) {
		try {
			PreparedStatement stmt = DB.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setString(i + 1, params[i]);
			}
			return stmt.executeQuery();
		} catch (SQLException e) {
			cn.Log.log("transferAuthObjectsAndFields query failed.");
			cn.Log.logException(e);
			return null;
		}
	}
}
