/*
 * Loads two sets of tcodes from the database and scores how far they overlap. getUsageByUser reads
 * which tcodes each user ran in the dated period from a usage table for one system and client.
 * getUsageByRole reads which tcodes each role grants through S_TCODE/TCD authorization values, and
 * registers each role in UsageRole the first time it appears. Both getters fill maps of growing
 * lists and turn them into arrays at the end, and getCoverage then counts the shared tcodes per
 * user and role. The getters report progress on the given Task and log errors instead of throwing,
 * so a failed query returns whatever was collected before the failure, possibly an empty map.
 */
package um.report.roleUsageMatch;

import cn.DB;
import cn.Log;
import cn.Translator;
import cn.rallalin.Task;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import um.UsageRole;
import um.report.Parameters;

class RoleUsageDataGetter {
	
	
	/**
	 * Doubles backticks so the name can sit inside a backtick-quoted identifier; system and client
	 * are joined into the table name in lower case, e.g. "A1" and "100" give um_usage_a1_100.
	 */
	private static String getUsageTable(String system, String client) {
		return ("um_usage_" + system + "_" + client).toLowerCase().replace("`", "``");
	}
	
	public static HashMap<String,   String[]> getUsageByUser(Task task, Parameters params, Translator translator) {
		HashMap<String, ArrayList<String>> usageByUser = new HashMap<String, ArrayList<String>>();
		task.setStatusDetails(translator.getText("Finding usage"));
		String table = getUsageTable(params.getUsageSystem(), params.getUsageClient());
		// The IN list gets one "?" per requested user, e.g. two users give " AND `user` IN (?,?)";
		// with no users the filter is dropped and every user in the table is read.
		String userFilter = params.getStringArray("user").length > 0 ?
				" AND `user` IN (" + String.join(",", Collections.nCopies(params.getStringArray("user").length, "?")) + ")": "";
		// Grouping by user and tcode returns each pair once, so no user's list holds a tcode
		// twice.
		try (PreparedStatement PS_usageMatch = DB.prepareStatement(
					"SELECT `user`, `tcode` FROM  `" + table + "` "
						  + "WHERE date BETWEEN ? AND ? " + userFilter
						  + " GROUP BY `user`, `tcode` ORDER BY `user`;")) {
			PS_usageMatch.setDate(1, params.getFromDate());
			PS_usageMatch.setDate(2, params.getToDate());
			String[] users = params.getStringArray("user");
			// User placeholders come after the two date placeholders, so the i-th user binds to
			// parameter 3 + i, in the same order the "?" marks were generated.
			for (int i = 0; i < users.length; i++) {
				PS_usageMatch.setString(3 + i, users[i]);
			}
			ResultSet rs = PS_usageMatch.executeQuery();
			while (rs.next()) {
				final String user = rs.getString("user");
				final String tcode = rs.getString("tcode");
				// Rows with a null or empty tcode are skipped, so a user whose rows all lack a
				// tcode gets no map entry at all.
				if (tcode != null && !tcode.isEmpty()) {
					// compute creates the list on a user's first tcode and appends to it on later
					// rows.
					usageByUser.compute(user, (key, existingArray) ->  {
			            if (existingArray == null) {
			            	ArrayList<String> newArray = new ArrayList<String>();
			            	newArray.add(tcode);
			                return newArray;
			            } else {
			                existingArray.add(tcode);
			                return existingArray;
			            }
			        });
				}
			}
			rs.close();
			Log.log("Usage found");
		} catch (Exception e) {
			Log.log("um.report.RoleUsageMatch failed to get Usage");
			Log.logException(e);
		}
		
		return convertToMapArray(usageByUser);
	}
	

	public static HashMap<Integer,   String[]> getUsageByRole(Task task, Parameters params, Translator translator) {
		HashMap<Integer, ArrayList<String>> usagebyRole = new HashMap<Integer, ArrayList<String>>();
		task.setStatusDetails(translator.getText("Finding Roles"));
		// Same placeholder scheme as the user filter: one "?" per requested role name, bound from
		// parameter 3 onwards after system and client.
		String roleFilter = params.getStringArray("role").length > 0 ?
					" AND `role` IN (" + String.join(",", Collections.nCopies(params.getStringArray("role").length, "?")) + ")": "";
		try (PreparedStatement PS_roleMatch = DB.prepareStatement(
				"SELECT "
				+ "r.`id`,"
				+ "r.`type`,"
				+ "r.`license_category_id`,"
				+ "r.`description`, "
				+ "`role`, "
				+ "low AS tcode "
				+ "FROM um_role AS r "
				+ "JOIN um_role_auth AS a ON r.id = a.role_id "
				+ "WHERE"
				+ "	`system` = ? "
				+ "AND `client` = ? " + roleFilter + " AND `object` = 'S_TCODE' "
				+ "AND `field` = 'TCD' "
				+ "AND a.um_delete=0 "
				+ "AND r.um_delete=0 "
				+ "ORDER BY role, tcode;")) {
			// system and client are bound through String.valueOf, so they are passed as text
			// whatever their declared type.
			PS_roleMatch.setString(1, String.valueOf(params.system));
			PS_roleMatch.setString(2, String.valueOf(params.client));
			String[] roles = params.getStringArray("role");
			for (int i = 0; i < roles.length; i++) {
				PS_roleMatch.setString(3 + i, roles[i]);
			}
			ResultSet rs = PS_roleMatch.executeQuery();
			while (rs.next()) {
				// The map is keyed by numeric role id, not by role name.
				Integer role_id = rs.getInt("id");
				final String tcode = rs.getString("tcode");
				if (tcode != null && !tcode.isEmpty()) {
					usagebyRole.compute(role_id, (key, existingArray) ->  {
			            if (existingArray == null) {
			            	ArrayList<String> newArray = new ArrayList<String>();
			            	newArray.add(tcode);
			                return newArray;
			            } else {
			                existingArray.add(tcode);
			                return existingArray;
			            }
			        });
				}
				// Role registration sits outside the tcode check, so a role whose rows carry no
				// tcode is still created in UsageRole but gets no entry in the returned map. The
				// description stays empty unless addRoleDesc is set, the license category is -1
				// unless addCat is set, and a type of "C" marks the role composite.
				if (!UsageRole.exists(role_id)) { //if role is not yet added
					String description = params.getBoolean("addRoleDesc") 
							? rs.getString("description")
									: "";
					int licCatId = params.getBoolean("addCat")
							? rs.getInt("license_category_id")
									:-1;
					UsageRole.create(role_id, rs.getString("role"),
							description, rs.getString("type").contentEquals("C"),
							params.system, params.client, licCatId);
				}
			}
			rs.close();
			Log.log("Roles found");
		} catch (Exception e) {
			Log.log("um.report.RoleUsageMatch failed to get Roles");
			Log.logException(e);
		}
		
		return convertToMapArrayInt(usagebyRole);
	}
	
	/**
	 * Copies each list into an array of matching size; an empty input map gives an empty result.
	 */
	private static HashMap<String, String[]> convertToMapArray(HashMap<String, ArrayList<String>> mapList) {
		HashMap<String, String[]> mapArray = new HashMap<String, String[]>();
		for (String key : mapList.keySet()) {
			ArrayList<String> list = mapList.get(key);
			String[] array = list.toArray(new String[0]);
			mapArray.put(key, array);			
		}
		return mapArray;
	}
	
	
	private static HashMap<Integer, String[]> convertToMapArrayInt(HashMap<Integer, ArrayList<String>> mapList) {
		HashMap<Integer, String[]> mapArray = new HashMap<Integer, String[]>();
		for (Integer key : mapList.keySet()) {
			ArrayList<String> list = mapList.get(key);
			String[] array = list.toArray(new String[0]);
			mapArray.put(key, array);			
		}
		return mapArray;
	}
	
	/**
	 * Counts how many of the user's tcodes appear anywhere among the role's tcodes; the break
	 * stops at the first match, so each user tcode counts once. E.g. user {A, B, C} and role {B,
	 * C, D} give 2. The work grows with the product of the two lengths.
	 */
	private static int similarities(String[] userTcodes,
			String[] roleTcodes) {
		int count = 0;
		for (String userTcode : userTcodes) {
			for (String roleTcode : roleTcodes) {
				if (userTcode.equals(roleTcode)) {
					count++;
					break;
				}
			}
		}
		return count;
	}
	
	/**
	 * Every user in usageByUser gets a UsageMatchObject, even one that shares no tcode with any
	 * role; only roles with at least one shared tcode are recorded for it. The list follows
	 * HashMap iteration order, so it is not sorted.
	 */
	public static ArrayList<UsageMatchObject> getCoverage(
			HashMap<String, String[]> usageByUser,
			HashMap<Integer, String[]> usageByRole, Task task, Parameters params, Translator translator) {
		task.setStatusDetails(translator.getText("Calculating..."));
		ArrayList<UsageMatchObject> scoreByUser = new ArrayList<UsageMatchObject>();
		for (String user : usageByUser.keySet()) {
			UsageMatchObject userInfo = new UsageMatchObject(user);
			for (Integer role : usageByRole.keySet()) {
				// Both lookups use keys taken from their own maps, so neither array is null here.
				int count = similarities(usageByUser.get(user), usageByRole.get(role));
				if (count > 0) { //only picking roles that are in common
					userInfo.addRoleCount(role, count);
				}
			}
			scoreByUser.add(userInfo);
		}
		return scoreByUser;
	}
}
