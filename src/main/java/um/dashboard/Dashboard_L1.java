/*
 * Rebuilds, for one system and client, the per-user license allocation table and adds to its
 * history. buildUserList refills um_dash_license_alloc with each active user's SU01 category
 * (cat_s), role-based category (cat_r) and a no-usage marker (cat_u = -1). buildUsage then
 * overwrites cat_u from usage recorded between Dashboard_1's start and end dates. buildSums counts
 * users per category and type into the history table through the shared SINGLESUM batch, and
 * buildUserComparisonReport writes one spreadsheet per available language. Each step reads what
 * the previous one wrote, so the order in go matters.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Language;
import cn.Log;
import cn.Translator;
import cn.fendalix.Spreadsheet;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import um.LicenseCategory;
import um.Usage;

class Dashboard_L1 {

	/**
	 * Prepared in go and filled by buildSingleSum. buildSums executes the whole batch once, after
	 * all categories have been added.
	 */
	private static PreparedStatement SINGLESUM;

	static String getExecutionString() {
		return Config.getJavaStandardIncludes()+" um/dashboard/Dashboard_L1 ";
	}
	
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		final String system = myArgs.get("system");
		final String client = myArgs.get("client");
		Log.log("Dashboard_L1 starting for "+system+" / "+client);
		
		go(system, client);
		
		Log.log("Dashboard_L1 ending for "+system+" / "+client);		
		DB.close();
		Log.close();
	}

	private static void go(final String system, final String client) {	
		Log.log("Build basic licenses (SUBTYPE_DASH_L1).");
		
		// INSERT IGNORE makes MySQL skip a row that collides with an existing unique key instead
		// of failing the batch.
		SINGLESUM = DB.prepareStatement("INSERT IGNORE INTO um_dash_license_alloc_history "
				+ "	(`system`, client, date, alloc_type, category_id, count, sum_cost) VALUES "
				+ "	(?, ?, ?, ?, ?, ?, ?);");
				
		buildUserList(system, client);		
		Date startDate = Dashboard_1.getStartDate();
		Date endDate = Dashboard_1.getEndDate();
		Log.log("Start date: "+startDate+" - End date: "+endDate);		
		buildUsage(system, client, startDate, endDate);		
		buildSums(system, client, endDate);		
		buildUserComparisonReport(system, client);
		
		Log.log("Build basic licenses (SUBTYPE_DASH_L1) done.\n");
	}
	
	private static void buildUserList(final String system, final String client) {
		Log.log("buildUserList() getting user_ids from um_dash_license_alloc");
		// Rows are deleted by user_id alone, but the ids come only from this system and client.
		PreparedStatement clean = DB.prepareStatement("DELETE FROM um_dash_license_alloc WHERE `user_id` = ? ;");
		final ResultSet rs = DB.getData("SELECT `user_id` FROM um_dash_license_alloc WHERE `system` = '"+system+"' AND `client` = '"+client+"';");	
			
		// clean table
		try {		
			// If reading or deleting fails, the error is logged and the insert below still runs.
			// Its ON DUPLICATE KEY UPDATE then resets cat_s and cat_u for any rows that survived.
			while (rs.next()) {	
				clean.setInt(1, rs.getInt(1));			
				clean.addBatch();	
			}	
			rs.close();

			Log.log("buildUserList() deleting user_ids from um_dash_license_alloc");
			clean.executeBatch();
				
		} catch (SQLException e) {
			Log.log("FAILED! cleaning um_dash_license_alloc;");
			Log.logException(e);
		}

		Log.log("buildUserList() Populate user list in table um_dash_license_alloc.");
		// Only users that are not deleted, are unlocked ('U') and are valid today are included; a
		// zero date in valid_from or valid_to means no limit. A user whose license type maps to no
		// category gets cat_s 0. cat_u starts at -1, which the report shows as no usage.
		DB.update("INSERT INTO um_dash_license_alloc (`user_id`, `system`, `client`, `user`, `cat_s`, `cat_u`) "
				+ "SELECT u.id AS user_id, "
				+ "	'"+system+"' AS `system`, "
				+ "	'"+client+"' AS `client`, "
				+ "	u.user, "
				+ "	IFNULL(c.id, 0) AS cat_s, "
				+ "	-1 AS cat_u "
				+ "FROM um_user AS u "
				+ "LEFT JOIN license_category AS c "
				+ "	ON c.system = '"+system+"' AND c.client = '"+client+"' AND u.license_type = c.license_map_su01 "
				+ "WHERE "
				+ "	u.um_delete=0 AND locked='U' AND "
				+ "	(valid_from <= CURDATE() OR valid_from = DATE('0000-00-00')) AND "
				+ "	(valid_to >= CURDATE() OR valid_to = DATE('0000-00-00')) AND "
				+ "	u.system = '"+system+"' AND "
				+ "	u.client = '"+client+"' ON DUPLICATE KEY UPDATE cat_s = IFNULL(c.id, 0), cat_u = -1;");
		
		Log.log("buildUserList() add in role-based license categories");

		// For each user, picks the category of the most expensive active role, with ties going to
		// the lower license_map_su01. A user without such a role gets cat_r 0.
		DB.updateWithParams("UPDATE um_dash_license_alloc AS a SET cat_r = IFNULL(	(SELECT c.id FROM um_user_role AS ur "
								+ "		JOIN um_role AS r ON r.system = '"+system+"' AND r.client = '"+client+"' AND r.id = ur.role_id "
								+ "		JOIN license_category AS c ON c.id = r.license_category_id AND c.system = '"+system+"' AND c.client = '"+client+"' "
								+ "	WHERE "
								+ "		ur.user_id = a.user_id AND "
								+ "		ur.um_delete = 0 AND "
								+ "		r.um_delete = 0 AND "
								+ "		ur.system = '"+system+"' AND "
								+ "		ur.client = '"+client+"' "
								+ "	ORDER BY c.cost DESC, c.license_map_su01 ASC LIMIT 1), 0) WHERE a.system = ? AND a.client = ?;", system, client);
	}
	
	private static void buildUsage(final String system, final String client, Date startDate, Date endDate) {
		Log.log("buildUsage() add in usage-based license categories. Usage "+system+" / "+client);	
		final Usage usage = Usage.getInstance(system, client, startDate, endDate);
		// Keys are used as user ids and values hold role ids; an empty array and a lone 0 have
		// special meanings below. Users absent from the map keep cat_u -1.
		HashMap<Integer, int[]> userRoles = Algorithm.getUserRoleUsageLazy(system, client, usage);
		
		if (!userRoles.isEmpty()) {
		
			final PreparedStatement update = DB.prepareStatement("UPDATE um_dash_license_alloc SET cat_u = ? WHERE user_id = ? ;");
			// Must be set before getLicenseCategoryIdOfHighestCostRole is called in the loop.
			LicenseCategory.setSystemClient(system, client);
			
			for(Map.Entry<Integer, int[]> entry : userRoles.entrySet()) { 
				int[] RoleIds = entry.getValue();
				int lc;
				// For example, [] gives -2, [0] gives -3, and [5, 9] gives whatever category
				// LicenseCategory reports for the costliest of those roles.
				if (RoleIds.length == 0) {
					// usage without role
					lc = -2;
				} else {
					if (RoleIds.length == 1 && RoleIds[0] == 0) {
						// WebDynpro only
						lc = -3;
					} else {
						lc = LicenseCategory.getLicenseCategoryIdOfHighestCostRole(RoleIds);
					}
				}
							
				// A failed addBatch skips only that user, whose cat_u stays -1.
				try {	
					update.setInt(1, lc);						
					update.setInt(2, entry.getKey());					
					update.addBatch();									
				} catch (SQLException e) {
					Log.log("FAILED! dashboard L1 buildUsage adding batch of "+lc+" "+entry.getKey());
					Log.logException(e);
				}
			}

			Log.log("Updating table `um_dash_license_alloc` with "+userRoles.entrySet().size()+" rows.");
			try {
				update.executeBatch();
			} catch (SQLException e) {
				Log.log("FAILED! dashboard L1 buildUsage executing batch of statements");
				Log.logException(e);		
			}
			
			Log.log("buildUsage2 done.");
		} else {
			Log.log("buildUsage2 done with no data.");
		}
	}

	private static void buildSums(final String system, final String client, final Date date) {
		Log.log("Calculate sums by type and category for history table");
		
		// Each real category yields three history rows, one per allocation type: S from cat_s, R
		// from cat_r and U from cat_u.
		for (LicenseCategory lc : LicenseCategory.getLicenseCategories()) { 
			Log.log("buildSums() processing "+system+"/"+client+" cat "+lc.getId()+" "+lc.getName());
			
			buildSingleSum(system, client, date, lc, "cat_s", "S");
			buildSingleSum(system, client, date, lc, "cat_r", "R");
			buildSingleSum(system, client, date, lc, "cat_u", "U");
		}
	
		// Pseudo categories have no role or SU01 aspect
		for (LicenseCategory lc : LicenseCategory.getPseudoLicenseCategories()) { 
			Log.log("buildSums() processing "+system+"/"+client+" cat "+lc.getId()+" "+lc.getName());
			
			buildSingleSum(system, client, date, lc, "cat_u", "U");
		}
	
		// Rows added by both loops above are sent to the database here in a single call.
		try {
			SINGLESUM.executeBatch();
		} catch (SQLException e) {
			Log.log("Dashboard_L1 updating database failed.");
			Log.logException(e);		
		}
		
		Log.log("UM Dashboard L1 buildSums DONE.\n");
	}
	
	private static void buildSingleSum(final String system, final String client, final Date date, final LicenseCategory lc, final String typeField, final String typeValue) {
		Log.log("buildSingleSum: "+system+"/"+client+" "+typeField+" "+lc.getName());
		// typeField is spliced in as a column name; the callers above pass only cat_s, cat_r or
		// cat_u. Cost is count times the category's unit cost, so 12 users at 100 gives 1200.
		final int count = DB.getOneInt("SELECT COUNT(user) c FROM um_dash_license_alloc WHERE `system` = '"+system+"' AND client = '"+client+"' AND "+typeField+" = "+lc.getId()+";");
		final int cost = count * lc.getCost();
		Log.log("buildSingleSum: "+system+"/"+client+" "+typeField+" "+lc.getName()+" count: "+count+" cost:"+cost+" entered for "+date.toString());

		try {
			SINGLESUM.setString(1, system);
			SINGLESUM.setString(2, client);
			// The date is stored as its yyyy-mm-dd string. buildSums passes the end date, so each
			// run records the allocation as of that day.
			SINGLESUM.setString(3, date.toString());
			SINGLESUM.setString(4, typeValue );
			SINGLESUM.setInt(5, lc.getId());
			SINGLESUM.setInt(6, count);
			SINGLESUM.setInt(7, cost);
			SINGLESUM.addBatch();
			
		} catch (SQLException e) {
			Log.log("UM Dashboard L1 buildSingleSum failed.");
			Log.logException(e);		
		}	
	}
	
	private static void buildUserComparisonReport(final String system, final String client) {
		Log.log("UM Dashboard L1 Starting user license comparison reports");

		final Language[] languages = Language.getAvailableLanguages();
		
		for (Language language : languages) {
			Log.log("Starting user license comparison report in "+language.title);
			final Translator translator = Translator.getInstance(language.isoString);			
		
			// Column aliases are translated per language, and the Compliance column compares the
			// columns by those aliases. It yields 'C' only when the SU01, role and usage category
			// names are equal. A NULL name makes the comparison NULL, which IF treats as false,
			// giving 'NC'.
			final String sql = "SELECT *, "
					+ "(IF("
					+ "	`"+translator.getText("SU01")+"`=`"+translator.getText("Roles")+"` AND "
					+ "	`"+translator.getText("Roles")+"`=`"+translator.getText("Usage")+"`,'C','NC')) AS `"+translator.getText("Compliance")+"` "
					+ "FROM "
					+ "(SELECT "
					+ "	user AS `"+translator.getText("User")+"`, "
					+ "	(SELECT category FROM license_category WHERE `system` = '"+system+"' AND `client` = '"+client+"' AND id=a.cat_s) `"+translator.getText("SU01")+"`, "
					+ "	(SELECT category FROM license_category WHERE `system` = '"+system+"' AND `client` = '"+client+"' AND id=a.cat_r) `"+translator.getText("Roles")+"`, "
					+ "	(CASE a.cat_u "
					+ "		WHEN -1 THEN '"+translator.getText("No usage")+"' "
					+ "		WHEN -2 THEN '"+translator.getText("Usage w/o role")+"' "
					+ "		WHEN -3 THEN '"+translator.getText("WebDynpro only")+"' "
					+ "		ELSE (SELECT category FROM license_category WHERE `system` = '"+system+"' AND client = '"+client+"' AND id = a.cat_u) "
					+ "	END) AS `"+translator.getText("Usage")+"` "
					+ "	FROM um_dash_license_alloc AS a "
					+ "	WHERE `system` = '"+system+"' AND `client` = '"+client+"' ) AS q";
			
			// For example, system PRD, client 100 and language en give
			// UM_UserLicenseComparison-PRD_100-en.xlsx under the report path.
			final String filename = Config.getReportPath()+"UM_UserLicenseComparison-"+system+"_"+client+"-"+language.isoString+".xlsx";
			final boolean success = Spreadsheet.ExcelFromStatement(filename, sql, translator.getText("UserLicenseComparison"));
			// A failed language is only logged, and the loop goes on with the next one.
			if (success) {
				Log.log(filename + " saved successfully.");
			} else {
				Log.log(filename + " FAILED!");
			}
		}	
		
		Log.log("UM Dashboard L1 User license comparison reports DONE.\n");
	}
}
