/*
 * Builds a per-user SAP Star report: for each selected user id it writes the user name, the
 * license text for the step stored for that user, and the license text for the step derived from
 * the transactions the user actually ran, plus optional user columns. populateRows first builds a
 * usage query with getStatement and loads it into a Usage. It then prepares the shared
 * currentLicense lookup and walks the user ids, so getCurrentSapStar only works after that
 * preparation. getUsageSapStarStep matches each role's transactions against the used ones to pick
 * a step. Progress is pushed to the task during and after the loop.
 */
package um.report;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.SapStarLicense;
import cn.SapUser;
import cn.Tcode;
import cn.Utils;
import cn.fendalix.CSVline;
import cn.rallalin.Task;

import java.sql.PreparedStatement;
import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;

import um.Usage;
import um.UsageRole;

class SapStar extends Report {

	/**
	 * Static, so it is shared by every instance; it is replaced on each populateRows call and read
	 * by getCurrentSapStar.
	 */
	private static PreparedStatement currentLicense;
	

	SapStar(Task task, Parameters params) {
		super(task, params);
	}

	@Override
	protected boolean populateRows(CSVline line) {
		
		String statement = getStatement();
		Log.log("um.report.SapStar getting data.\n" + statement);
		
		// A null statement means the usage table is missing, so no rows are written, yet true is
		// still returned.
		if (!Utils.isEmpty(statement)) {
			Usage usage = Usage.getUsageFromStatement(statement,
					params.system, params.client, 
					params.getFromDate(), params.getToDate());
			
			currentLicense = DB.prepareStatement("SELECT step FROM um_dash_star_user AS udsu \nWHERE udsu.user_id = ?;");
			
			// Rows are driven by these ids, not by the usage result, so a user with no recorded
			// usage still gets a row and its usage step stays -1.
			int[] user_ids = params.getUserIdsFromParams();
			int numberOfRows = user_ids.length;
			Log.log("um.report.SapStar populateRows found "+numberOfRows+" users to check.");
			int tellPoint = Utils.ceilDivider(numberOfRows, 25);
			int counter = 0;
			
			String status = null;
			for (int user_id : user_ids) {
				SapUser user = SapUser.getById(user_id);
				line.add(user.getUserName());
				line.add(SapStarLicense.getLicenseText(params.system, params.client, getCurrentSapStar(user_id), translator));
				line.add(SapStarLicense.getLicenseText(params.system, params.client, getUsageSapStarStep(user, usage), translator));
				if (params.getBoolean("addGroup"))
					line.add(user.getUserGroup());
				if (params.getBoolean("addName"))
					line.add(user.getName());
				if (params.getBoolean("addEmail"))
					line.add(user.getEmail());
				if (params.getBoolean("addALic"))
					line.add(user.getSU01License());
				if (params.getBoolean("addLock"))
					line.add((user.isLocked() ? translator.getText("Yes") : translator.getText("No")));	
				
				line.write();
				counter++;
	
				// The status fires every tellPoint rows; with tellPoint 3 it updates after rows 3,
				// 6, 9 and so on.
				if (counter % tellPoint == 0) {
					status = translator.getText("Writing {1} of {2}", new String[]{"" + counter, "" + numberOfRows});
					Log.log(Memory.statement(status));
					task.setStatusDetails(status);
				}
			}
				
			// The final update reports the true last count, which the modulo test can miss, e.g.
			// 62 rows with tellPoint 3.
			status = translator.getText("Writing {1} of {2}", new String[]{"" + counter, "" + numberOfRows});
			Log.log(Memory.statement(status));
			task.setStatusDetails(status);
			Log.log("um.report.SapStar data insertion done.");
		}
		return true;
	}
	
	
	
	
	/**
	 * Binds the id into the shared statement and returns what DB.preparedStatementGetCount yields
	 * for it; any exception is logged and gives -1.
	 */
	private static int getCurrentSapStar(int user_id) {
		try {
			currentLicense.setInt(1, user_id);
			return DB.preparedStatementGetCount(currentLicense);
		} catch (Exception e) {
			Log.log("um.report.SapStar getCurrentSapStar("+user_id+") FAILED!");
			Log.logException(e);
		}
		return -1;
	}

	/**
	 * Returns -1 when the user has no usage; otherwise only roles sharing at least one used tcode
	 * are considered, and among them the smallest positive step wins.
	 */
	private static int getUsageSapStarStep(SapUser user, Usage usage) {
		int step = -1;
		if (usage.isUsedUser(user.getId())) {
			UsageRole[] roles = UsageRole.getRolesForUser(user);
			ArrayList<Tcode> tcodesUsed = usage.getTcodesUsedByUser(user.getId());

			for (UsageRole r : roles) {
				ArrayList<Tcode> tcodesInRole = r.getUMTcodes();
				// any Tcodes used by Role
				boolean usedTcodesInRole = CollectionUtils.intersection(
						tcodesInRole, tcodesUsed).size() > 0;

				if (usedTcodesInRole) {
					// While step is zero or negative any role value replaces it; after that only a
					// smaller positive value does. Roles with steps 3, 0, 2 give -1 to 3, then 0
					// is skipped, then 2. Roles 0 then 3 give 0, then 3.
					if ((r.getSapStarStep() < step && r.getSapStarStep() > 0)
							|| step <= 0)
						step = r.getSapStarStep();
					else if (step < 0)
						step = r.getSapStarStep();
				}
			}
		}
		return step;
	}

	@Override
	protected ArrayList<String> createHeaders() {
		ArrayList<String> headers = new ArrayList<>();
		headers.add(translator.getText("Username"));
		headers.add(translator.getText("SAP Star license"));
		headers.add(translator.getText("SAP Star license usage"));

		return headers;
	}



	/**
	 * Returns null when the usage table for the system and client does not exist; otherwise one
	 * row per user and tcode with the count of distinct days used.
	 */
	private String getStatement() {
		Log.log("um.report.SapStar building statement.");
		String table = Usage.getUsageTable(params.system, params.client);
		
		if (DB.isTable(table)) {
			
			String statement = 
					"SELECT COUNT(DISTINCT(`date`)) AS `usage`, MAX(date) AS last_used, t.* \n" + 
					"FROM `" + table + "` AS t \n" +
					"LEFT JOIN um_user ON " +
					"\tum_user.user = t.user AND um_user.system = '" + params.system + "' AND um_user.client = " + params.client + "\n" + 
					"WHERE \n" + 
					"\t`tcode` <> '' AND " +
					"\t`tcode` NOT IN (SELECT service FROM um_service WHERE `system` = '" + params.system + "' AND `client` = '" + params.client + "') AND " + 
					"\t`tcode` NOT IN (SELECT `start` FROM um_start WHERE `system` = '" + params.system + "' AND `client` = '" + params.client + "') AND " + 
					"\t`date` <> '0000-00-00' ";

			
			// Explicit user ids take priority; the expiry and lock filters only apply when no ids
			// were chosen.
			if (user_ids.length>0) {
				statement += "AND um_user.id IN (" + Utils.toQuotedString(user_ids) + ") \n";
			} else {
				if (params.excludeUsersExpired()) { statement += "AND (um_user.valid_to IS NULL OR um_user.valid_to >= CURDATE() OR um_user.valid_to = '0000-00-00') \n"; }
				if (params.excludeUsersLocked()) { statement += "AND IFNULL(um_user.locked, 'U') <> 'L' \n"; }
			}


			if (params.getFromDate() != null) statement+= "AND `date` >= '" + params.getFromDate() + "' \n";
			if (params.getToDate() != null) statement+= "AND `date` <= '" + params.getToDate() + "' \n";

			// The row cap is 1048576.
			statement+= "GROUP BY user, tcode ORDER BY t.user, last_used DESC \n";

			// limit result set to 1'048'576 records.
			statement+= "LIMIT 1048576;";

			return statement;
			
		} else {
			Log.log(table + " does not exist. There is no data to get.");
			return null;
		}
		
		
	}
}
