/*
 * Accumulates, for one system and client, which user names are hit by which risks, then writes
 * dashboard user statistics from that in-memory state. count is called once per violation: it
 * appends the user name to a running list used for the top-twenty ranking and, for the four risk
 * types crit_role, sod_role2, crit_tcode and sod_func, to a per-group list in the matching map.
 * The save methods only read these collections. saveData writes per-group counts in a weighted and
 * a plain form, saveTop20Data ranks users by violation count, and saveUserStats writes the per-day
 * totals row. The per-group writers delete the current day's rows for their type before inserting,
 * while the other two rely on updating on duplicate key.
 */
package ac.dashboard.legacyanalysis;

import ac.dashboard.DashboardUserSettings;
import ac.risk.Risk;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

/*
 * Collects the users with violations per risk group and risk type,
 * and saves the dashboard user statistics:
 * sod_dashboard_groupcount_users(_weighted), sod_dashboard_usercount
 * and sod_dashboard_toptwentyusers.
 */
class CountUserRisks {
	
	/**
	 * Group id to the user names found for that group, one map per risk type; a name is appended
	 * once per violation, so lists keep duplicates, e.g. two crit_role violations of user A in
	 * group 5 give {5: [A, A]}.
	 */
	private final HashMap<Integer, ArrayList<String>> 
	 	usersPerGroupSodFunc = new HashMap<>(),
	 	usersPerGroupSodRole = new HashMap<>(),
	 	usersPerGroupCritTcode = new HashMap<>(),
	 	usersPerGroupCritRole = new HashMap<>();
	
	/**
	 * Every user name passed to count, one entry per violation whatever the risk type, including
	 * types that no map collects; saveTop20Data tallies it and saveUserStats derives the
	 * violating-user figure from it.
	 */
	private final ArrayList<String> userTop20 = new ArrayList<>();
	
	/**
	 * Records one violation; the four cases differ only in the target map, and a risk type
	 * matching none of them still lands in userTop20 but in no group map.
	 */
	public void count(Risk risk, String username) {

		userTop20.add(username);
		switch (risk.type) {
		
			case "crit_role" : 
				// The first user of a group creates its list; later users of the same group append
				// to it.
				if (usersPerGroupCritRole.containsKey(risk.group_id)) {
					ArrayList<String> userList = usersPerGroupCritRole.get(risk.group_id);
					userList.add(username);
				} else {
					ArrayList<String> userList = new ArrayList<>();
					userList.add(username);
					usersPerGroupCritRole.put(risk.group_id, userList);
				}
				break;
				
			case "sod_role2" : 
				if (usersPerGroupSodRole.containsKey(risk.group_id)) {
					ArrayList<String> userList = usersPerGroupSodRole.get(risk.group_id);
					userList.add(username);
				} else {
					ArrayList<String> userList = new ArrayList<>();
					userList.add(username);
					usersPerGroupSodRole.put(risk.group_id, userList);
				}
				break;
				
			case "crit_tcode" : 
				if (usersPerGroupCritTcode.containsKey(risk.group_id)) {
					ArrayList<String> userList = usersPerGroupCritTcode.get(risk.group_id);
					userList.add(username);
				} else {
					ArrayList<String> userList = new ArrayList<>();
					userList.add(username);
					usersPerGroupCritTcode.put(risk.group_id, userList);
				}
				break;
				
			case "sod_func" : 
				if (usersPerGroupSodFunc.containsKey(risk.group_id)) {
					ArrayList<String> userList = usersPerGroupSodFunc.get(risk.group_id);
					userList.add(username);
				} else {
					ArrayList<String> userList = new ArrayList<>();
					userList.add(username);
					usersPerGroupSodFunc.put(risk.group_id, userList);
				}
				break;
		}
	}
	
	/**
	 * Writes the weighted counts for all four types, then the plain ones; each call touches only
	 * its own table and rule_type, so the order between them carries no dependency.
	 */
	public void saveData(String system, String client) {

		savePerGroupWeighted(usersPerGroupSodFunc, "sod_func", system, client);
		savePerGroupWeighted(usersPerGroupSodRole, "sod_role2", system, client);
		savePerGroupWeighted(usersPerGroupCritTcode, "crit_tcode", system, client);
		savePerGroupWeighted(usersPerGroupCritRole, "crit_role", system, client);
		
		savePerGroup(usersPerGroupSodFunc, "sod_func", system, client);
		savePerGroup(usersPerGroupSodRole, "sod_role2", system, client);
		savePerGroup(usersPerGroupCritTcode, "crit_tcode", system, client);
		savePerGroup(usersPerGroupCritRole, "crit_role", system, client);
	}
	
	
	/**
	 * Replaces today's rows in sod_dashboard_groupcount_users for this type, system and client
	 * with one row per group, whose count is the Utils.countUnique value of the group's user list
	 * rather than the raw list length that savePerGroupWeighted stores.
	 */
	private static void savePerGroup(HashMap<Integer, ArrayList<String>> data, String type, String system, String client) {
		
		// Clearing today's rows first means a group present in an earlier run today but absent now
		// leaves no stale row behind.
		DB.update("DELETE FROM sod_dashboard_groupcount_users WHERE date=CURDATE() AND rule_type = '" + type + "' AND `system` = '" + system + "' AND client = '" + client + "';"	);
		
		// The row alias AS myData lets the duplicate-key branch take the newly supplied count.
		PreparedStatement usersPergroup = DB.prepareStatement(
		"INSERT IGNORE INTO sod_dashboard_groupcount_users "
				+ "	(date, `system`, client, rule_type, group_id, count) VALUES"
				+ "	(CURDATE(), ?, ?, ?, ?, ?) AS myData "
				+ "ON DUPLICATE KEY UPDATE count = myData.count;");
		
		if (data.size() > 0) {
			Log.log("CountUserRisks savePerGroup " + type + " saving " + data.size() + " groups.");
			for (Entry<Integer, ArrayList<String>> entry : data.entrySet()) {
					// A failure while binding one group is logged and the loop moves on, so that
					// group's row may be missing from the batch.
					try {
						usersPergroup.setString(1, system);
						usersPergroup.setString(2, client);
						usersPergroup.setString(3, type);
						usersPergroup.setInt(4, entry.getKey());
						usersPergroup.setInt(5, Utils.countUnique(entry.getValue()));
						usersPergroup.addBatch();
					} catch (SQLException e) {
						Log.log("CountUsersPerGroup failed to fill in empty values for " + type);
						Log.logException(e);
					}
			}	
		} else {
			Log.log("CountUserRisks savePerGroup " + type + " saving 0 groups.");
			try {
				usersPergroup.setString(1, system);
				usersPergroup.setString(2, client);
				usersPergroup.setString(3, type);
				// An empty map still yields a single row, with group_id -1 and count 0, so the
				// type is recorded for the day even without violations.
				usersPergroup.setInt(4, -1);
				usersPergroup.setInt(5, 0);
				usersPergroup.addBatch();
			} catch (SQLException e) {
				Log.log("CountUsersPerGroup failed to fill in empty values for " + type);
				Log.logException(e);
			}
		}
		// Try-with-resources closes the statement after the batch runs, whether it succeeds or
		// throws.
		try (usersPergroup) {
			Log.log("CountUserRisks savePerGroup " + type + " executeUpdate .");
			usersPergroup.executeBatch();
		} catch (SQLException e) {
			Log.log("CountUsersPerGroup failed to execute batch for " + type);
			Log.logException(e);
		}
	}
	
	
	/**
	 * Same flow as savePerGroup, but against sod_dashboard_groupcount_users_weighted, and the
	 * stored count is the list size, i.e. every violation in the group including repeats of one
	 * user: {5: [A, A, B]} stores 3.
	 */
	private static void savePerGroupWeighted(HashMap<Integer, ArrayList<String>> data , String type, String system, String client) {
		DB.update("DELETE FROM sod_dashboard_groupcount_users_weighted WHERE date=CURDATE() AND rule_type = '" + type + "' AND `system` = '" + system + "' AND client = '" + client + "';"	);
		
		PreparedStatement usersPerGroupWeighted = DB.prepareStatement(
		"INSERT IGNORE INTO sod_dashboard_groupcount_users_weighted "
				+ "	(date, `system`, client, rule_type, group_id, count) VALUES"
				+ "	(CURDATE(), ?, ?, ?, ?, ?) AS myData "
				+ "ON DUPLICATE KEY UPDATE count = myData.count;");
		
		if (data.size() > 0) {
			Log.log("CountUserRisks savePerGroupWeighted " + type + " saving " + data.size() + " groups.");
			for (Entry<Integer, ArrayList<String>> entry : data.entrySet()) {
					try {
						usersPerGroupWeighted.setString(1, system);
						usersPerGroupWeighted.setString(2, client);
						usersPerGroupWeighted.setString(3, type);
						usersPerGroupWeighted.setInt(4, entry.getKey());
						usersPerGroupWeighted.setInt(5, entry.getValue().size());
						usersPerGroupWeighted.addBatch();
						
					} catch (SQLException e) {
						Log.log("savePerGroupWeighted failed to fill in empty values for " + type);
						Log.logException(e);
					}
			}	
		} else {
			Log.log("CountUserRisks savePerGroupWeighted " + type + " saving 0 groups.");
			try {
				usersPerGroupWeighted.setString(1, system);
				usersPerGroupWeighted.setString(2, client);
				usersPerGroupWeighted.setString(3, type);
				usersPerGroupWeighted.setInt(4, -1);
				usersPerGroupWeighted.setInt(5, 0);
				usersPerGroupWeighted.addBatch();
			} catch (SQLException e) {
				Log.log("CountUsersPerGroupWeighted failed to fill in empty values for " + type);
				Log.logException(e);
			}
		}
		try (usersPerGroupWeighted) {
			Log.log("CountUserRisks savePerGroupWeighted " + type + " executeUpdate .");
			usersPerGroupWeighted.executeBatch();
		} catch (SQLException e) {
			Log.log("CountUsersPerGroupWeighted failed to execute batch for " + type);
			Log.logException(e);
		}
	}
		
	/**
	 * Inserts or updates today's sod_dashboard_usercount row with the active user total from
	 * um_user, the Utils.countUnique value of userTop20 and the per-type sums from countUsers; the
	 * sod_role column is always written as 0.
	 */
	public void saveUserStats(String system, String client) {
		DashboardUserSettings dus = new DashboardUserSettings(system, client);
		// The base filter keeps only rows with um_delete=0 for this system and client; the report
		// settings can narrow it further.
		String sql = "SELECT COUNT(id) AS total FROM um_user WHERE "
				+ "`system` = '" + system + "' AND client = '" + client + "' AND um_delete=0 ";
		if (dus.reportParams.excludeUsersLocked()) {
			// NULL is mapped to 'U' so users with no lock value stay counted, since a plain <> 'L'
			// comparison would drop rows where locked is NULL.
			sql = sql + "AND IFNULL(um_user.locked, 'U') <> 'L' ";
		}
		if (dus.reportParams.excludeUsersExpired()) {
			// Users with no end date, an end date of today or later, or the zero date are kept;
			// only a past valid_to excludes them.
			sql = sql + "AND (um_user.valid_to IS NULL OR um_user.valid_to >= CURDATE() OR um_user.valid_to = '0000-00-00') ";
		}
		int numberOfUsersInSystem = DB.getOneInt(sql);
		Log.log("Dashboard user analyzer (3/3) Number of users in system: " + numberOfUsersInSystem);
		int numberOfUsers = Utils.countUnique(userTop20);
		Log.log("Dashboard user analyzer (3/3) Users found with violations: " + numberOfUsers);
		
		// These are per-type violation totals, not distinct users, because countUsers sums list
		// sizes across groups.
		int crit_role = countUsers(usersPerGroupCritRole);
		int sod_role2 = countUsers(usersPerGroupSodRole);
		int crit_tcode = countUsers(usersPerGroupCritTcode);
		int sod_func = countUsers(usersPerGroupSodFunc);
		
		Log.log("Dashboard user analyzer (3/3) CriticalRole: " + crit_role
				+ "\t SoDRole: " + sod_role2
				+ "\t CriticalTcode: " + crit_tcode
				+ "\t SoDfunctionality: " + sod_func);

		String userCount = "INSERT INTO sod_dashboard_usercount "
				+ "\n\t(`date`, `system`, `client`, total_users_in_system, total_user_in_violation, crit_role, sod_role2, crit_tcode, sod_func, sod_role) "
				+ "\nVALUES "
				+ "\t(CURDATE(), '" + system + "', '" + client 
				+ "', " + numberOfUsersInSystem 
				+ ", " + numberOfUsers 
				+ ", " + crit_role 
				+ ", " + sod_role2 
				+ ", " + crit_tcode 
				+ ", " + sod_func 
				+ ", 0) "
				+ " AS myData "
				+ "\nON DUPLICATE KEY UPDATE "
				+ "\n\ttotal_users_in_system = myData.total_users_in_system, "
				+ "\n\ttotal_user_in_violation = myData.total_user_in_violation, "
				+ "\n\tcrit_role = myData.crit_role, "
				+ "\n\tsod_role2 = myData.sod_role2, "
				+ "\n\tcrit_tcode = myData.crit_tcode, "
				+ "\n\tsod_func = myData.sod_func, "
				+ "\n\tsod_role = myData.sod_role;";
		Log.log("Update statement:\n" + userCount);
		DB.update(userCount);
		Log.log("Dashboard user analyzer (3/3) UserStats saved - partial flag is set for SoD analysis if partial.");
	}
	
	
	/**
	 * Sums the list sizes of all groups, so a user counts once per violation per group: {1: [A,
	 * A], 2: [A]} gives 3, and an empty map gives 0.
	 */
	private static int countUsers(HashMap<Integer, ArrayList<String>> data) {
		int i = 0;
		for (Entry<Integer, ArrayList<String>> entry : data.entrySet()) {
			i = i + entry.getValue().size();
		}
		return i;
	}
	
	
	/**
	 * Tallies violations per user name from userTop20, sorts them by count descending and writes
	 * the first twenty names with their counts into one sod_dashboard_toptwentyusers row; e.g. [A,
	 * B, A] gives A:2 then B:1. Nothing is written when no violations were recorded.
	 */
	public void saveTop20Data(String system, String client) {
		
		Map<String, Long> counts = userTop20.stream().collect(Collectors.groupingBy(e -> e, Collectors.counting()));
        // Map to List of Map.Entries
        ArrayList<Map.Entry<String, Long>> listOfEntries = new ArrayList<>();
        listOfEntries.addAll(counts.entrySet());
        // List.sort is stable, so users with equal counts keep the HashMap's iteration order,
        // which is unspecified.
        listOfEntries.sort(valueComparator);
        Log.log("Dashboard user analyzer (2/3) TopTwentyUsers found " + listOfEntries.size() + " users with violations.");
        if (listOfEntries.size() > 0) {
        	List <Map.Entry<String, Long>> top20users;
        	if (listOfEntries.size() >= 20) {
        		// subList returns a view of the sorted list, capped at twenty entries.
        		top20users = listOfEntries.subList(0, 20);
        	} else {
        		top20users = listOfEntries.subList(0, listOfEntries.size());
        	}
        	
        	// Parameters 1 and 2 are system and client, followed by 40 alternating user and count
        	// slots, 42 parameters in total.
        	PreparedStatement PS = DB.prepareStatement(
        			"INSERT INTO sod_dashboard_toptwentyusers ("
        			+ "	date, `system`, client, "
        			+ "	user0, count0, user1, count1, user2, count2, user3, count3, user4, count4, "
        			+ "	user5, count5, user6, count6, user7, count7, user8, count8, user9, count9, "
        			+ "	user10, count10, user11, count11, user12, count12, user13, count13, user14, count14, "
        			+ "	user15, count15, user16, count16, user17, count17, user18, count18, user19, count19) VALUES "
        			+ "(CURDATE(), ?, ?, "
        			+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
        			+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
        			+ "ON DUPLICATE KEY UPDATE "
        			+ "	user0 = VALUES(`user0`), count0 = VALUES(`count0`), user1 = VALUES(`user1`), count1 = VALUES(`count1`), "
        			+ "	user2 = VALUES(`user2`), count2 = VALUES(`count2`), user3 = VALUES(`user3`), count3 = VALUES(`count3`), "
        			+ "	user4 = VALUES(`user4`), count4 = VALUES(`count4`), user5 = VALUES(`user5`), count5 = VALUES(`count5`), "
        			+ "	user6 = VALUES(`user6`), count6 = VALUES(`count6`), user7 = VALUES(`user7`), count7 = VALUES(`count7`), "
        			+ "	user8 = VALUES(`user8`), count8 = VALUES(`count8`), user9 = VALUES(`user9`), count9 = VALUES(`count9`), "
        			+ "	user10 = VALUES(`user10`), count10 = VALUES(`count10`), user11 = VALUES(`user11`), count11 = VALUES(`count11`), "
        			+ "	user12 = VALUES(`user12`), count12 = VALUES(`count12`), user13 = VALUES(`user13`), count13 = VALUES(`count13`), "
        			+ "	user14 = VALUES(`user14`), count14 = VALUES(`count14`), user15 = VALUES(`user15`), count15 = VALUES(`count15`), "
        			+ "	user16 = VALUES(`user16`), count16 = VALUES(`count16`), user17 = VALUES(`user17`), count17 = VALUES(`count17`), "
        			+ "	user18 = VALUES(`user18`), count18 = VALUES(`count18`), user19 = VALUES(`user19`), count19 = VALUES(`count19`);");
        	
        	// index is incremented before each bind, so it is 2 after system and client and each
        	// user adds 2; twenty users end at exactly 42.
        	int index=0;
        	try {
        		index++;
        		PS.setString(index, system);
        		index++;
        		PS.setString(index, client);
        		for (Entry<String, Long> entry : top20users) {
        			index++;
        			PS.setString(index, entry.getKey());
        			index++;
        			PS.setInt(index, entry.getValue().intValue());
        		}
        		// fill the remaining user/count slots when fewer than 20 users were found
        		if (index < 42) {
        			
        			// With 2 users, index is 6 on entry, so the loop fills slots 7 to 42 with 18
        			// pairs of empty name and count 0, leaving no parameter unbound.
        			while (index < 42) {
        				index++;
                		PS.setString(index, "");
        				index++;
                		PS.setInt(index, 0);
        			}
        		}
        		
        	} catch (SQLException e) {
        		Log.log("CountUsersTop20 setting db values failed!");
				Log.logException(e);
        	}
        	try {
        		// Execution is attempted even if binding failed above; any error here is only
        		// logged.
        		PS.execute();
        	} catch (SQLException e) {
        		Log.log("CountUsersTop20 executing prepared statement FAILED!");
				Log.logException(e);
        	}
        	
        } else {
        	Log.log("CountUsersTop20 found no users with violations.");
        }
       

	}
	
	// sorts by value, descending
	private static Comparator<Map.Entry<String, Long>> valueComparator = new Comparator<Entry<String, Long>>() {
		  
        @Override
        public int compare(Entry<String, Long> e1, Entry<String, Long> e2) {
            // Converts both counts to int and returns the second minus the first, so larger counts
            // sort first: counts 5 and 2 give -3, placing the 5 ahead.
            int v1 = e1.getValue().intValue();
            int v2 = e2.getValue().intValue();
            return v2 - v1;
        }
    };

}
