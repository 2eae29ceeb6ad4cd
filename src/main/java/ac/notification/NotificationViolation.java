/*
 * Holds one rule violation (handle, row id, rule id, user and cause text) and loads lists of them.
 * `getViolations` picks the source. The legacy path reads rows by id from a table named after the
 * system and client. The other path finds every preventive check table holding the handle and
 * reads its unapproved rows of type 'new'. Both paths keep only the first row seen for each rule
 * id. A failure is logged and ends that query, and rows gathered before it are still returned.
 */
package ac.notification;

import cn.DB;
import cn.Log;
import cn.SapUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

class NotificationViolation {
    private int id;
    private int rule_id;
    private String handle;
    private SapUser  user;
    private String causes;

    private NotificationViolation(String handle, int id, int rule_id, SapUser user, String causes) {
        this.handle = handle;
        this.id = id;
        this.rule_id = rule_id;
        this.user = user;
        this.causes = causes;
    }

    public String getHandle() {
        return this.handle;
    }

    public String getCauseString() {
        return this.causes;
    }

    public int getId() {
        return this.id;
    }

    public int getRuleId() {
        return this.rule_id;
    }

    public SapUser getUser() {
        return this.user;
    }

	/**
	 * Runs one COUNT query per table whose name matches the pattern, and keeps a name only when
	 * its count is above zero. On an error it returns the names found up to that point.
	 */
	private static ArrayList<String> getTablesWithHandle(String handle) {
		ArrayList<String> tableNames = new ArrayList<String>();
		try {
			ResultSet rs = DB.getData("SHOW TABLES LIKE 'sod_preventive_check_violation_%';");
			while (rs.next()) {
				String tableName = rs.getString(1);
				Log.log("tablename: " + tableName);
				// Check for entries with handle in the current table
				int count = 0;
				try (PreparedStatement ps = DB.prepareStatement("SELECT COUNT(handle) FROM `" + tableName
						+ "` WHERE handle = ?;")) {
					ps.setString(1, handle);
					try (ResultSet countRs = ps.executeQuery()) {
						if (countRs.next()) {
							count = countRs.getInt(1);
						}
					}
				}

				if (count > 0) {
					tableNames.add(tableName);
				}
			}
			rs.close();
		} catch (Exception e) {
			Log.log("AC/Notification/Violation issue getting tables");
			Log.logException(e);
		}

		Log.log("returning in AC: " + tableNames);
		return tableNames;
	}

    /**
     * `violation_id` is used only on the legacy path and `handle` only on the other path.
     */
    public static ArrayList<NotificationViolation> getViolations(Integer violation_id, String handle, boolean legacy, String system, String client) {
		if (legacy) {
			Log.log("legacy querry");
			return NotificationViolation.legacyFromId(violation_id, system, client);
		} else {
			// preventiveCheck
			Log.log("AC/Notification/WORKFLOW: Violation id = null, retrieving violations instead");
			return NotificationViolation.retrieveViolations(handle, system, client);
		}
	}

    /**
     * The table name uses lower-cased system and client: "PRD" and "100" give
     * `sod_legacy_prd_100`.
     */
    private static ArrayList<NotificationViolation> legacyFromId(Integer violation_id, String system, String client) {
        ArrayList<NotificationViolation> violationArray = new ArrayList<NotificationViolation>();
        Set<Integer> uniqueViolationKeys = new HashSet<>();
        try (ResultSet rs = DB.getData("SELECT * FROM `sod_legacy_" + system.toLowerCase() + "_" + client.toLowerCase()
                + "` WHERE id = " + violation_id)) {
            Log.log("AC/NOTIFICATION/VIOLATION: legacyFromId querrying for Violation.");
            while (rs.next()) {
                // `risk_id` becomes the rule id. The first row for each risk wins and later rows
                // with the same risk are skipped.
                int violationKey = rs.getInt("risk_id");
                if (uniqueViolationKeys.add(violationKey)) {
                    // The user is loaded by `user_id`, while the other path builds it from
                    // columns.
                    SapUser user = SapUser.getById(rs.getInt("user_id"));
                    NotificationViolation newViolation = new NotificationViolation(rs.getString("preventive_check_handle"), rs.getInt("id"),
                        violationKey, user, rs.getString("causes"));
                    Log.log("AC/NOTIFICATION/VIOLATION:  legacyFromId adding Violation.");
                    violationArray.add(newViolation);
                }
            }
            rs.close();
        } catch (Exception e) {
            Log.log("Violation Legacy failed to get table");
            Log.logException(e);
        }
        return violationArray;
    }

    /**
     * The set of seen rule ids is shared across all tables, so a rule found in an earlier table is
     * skipped in later ones. Within one table, rows come newest first, so the newest row per rule
     * is kept. A failing table is logged and the loop moves on to the next table.
     */
    private static ArrayList<NotificationViolation> retrieveViolations(String handle, String system, String client) {
        ArrayList<NotificationViolation> violationArray = new ArrayList<NotificationViolation>();
		Set<Integer> uniqueViolationKeys = new HashSet<>();
		ArrayList<String> violationtables = getTablesWithHandle(handle);
		for (String table : violationtables) {
            try (PreparedStatement ps = DB.prepareStatement(
                    "SELECT DISTINCT `rule_id`, `id`, `causes_json`, `handle`, `username`, `system`, `client` FROM " + table
                            + " WHERE handle = ?"
                            + " AND `approved` = 0 AND `type` = 'new' ORDER BY created_timestamp DESC;")) {
                ps.setString(1, handle);
                try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int violationKey = rs.getInt("rule_id");
					if (uniqueViolationKeys.add(violationKey)) {
						 // Built from the row's username, system and client rather than looked up
						 // by id.
						 SapUser user = new SapUser(rs.getString("username"),rs.getString("system"), rs.getString("client"));
						 Log.log("user: "+user);
                        NotificationViolation newViolation = new NotificationViolation(rs.getString("handle"), rs.getInt("id"),
                                violationKey, user, rs.getString("causes_json"));
                        Log.log("AC/NOTIFICATION/VIOLATION: retrieveViolation adding Violations.");
                        violationArray.add(newViolation);
                    }
                }
                rs.close();
                }
            } catch (Exception e) {
                Log.log("workflow failed to get violation table");
                Log.logException(e);
            }
        }
        return violationArray;
    }
}
