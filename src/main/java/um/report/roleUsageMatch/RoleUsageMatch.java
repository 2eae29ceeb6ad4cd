/*
 * Builds the UR report and finishes its task. For each user with usage, it writes one row per role
 * whose transactions the user used: the counts and a coverage percentage. makeReport then converts
 * the file to xlsx if asked and maps the outcome to a task status. populateRows joins per-user and
 * per-role usage from RoleUsageDataGetter, filters users, and writes rows through the shared
 * CSVline.
 */
package um.report.roleUsageMatch;

import cn.Log;
import cn.Memory;
import cn.SapUser;
import cn.Utils;
import cn.fendalix.CSVline;
import cn.fendalix.ReportStarter;
import cn.rallalin.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import um.UsageRole;
import um.report.Parameters;
import um.report.Report;

/**
 * UR report: per user, the roles whose S_TCODE values hold transactions the user has used.
 * ReportStarter neither converts nor sets the status of a UR report, so this report does both.
 */
public class RoleUsageMatch extends Report {
	
	public RoleUsageMatch(Task task, Parameters params) {
		super(task, params);
	}
	
	@Override
	protected boolean makeReport() {
		// The base result becomes false when rows were cut off, for example when populateRows
		// stops at a full file.
		boolean notPartial	= super.makeReport();
		int exitCodeXlsx	= 0;
		if (params.isExcel()) {
			// Left at 0 when no xlsx is wanted, so only the CSV outcome then decides the status.
			exitCodeXlsx	= ReportStarter.convertReport(task, translator, "logfile=" + Log.getFilename() + "_content.log ", null);
		}
		task.setStatusDetails(translator.getText("Complete"));
		// Traced: any case with exit code 1 is FAILED. Full rows with exit code 0 are COMPLETE and
		// return true. Full rows with exit code 2, or cut rows with exit code 0, are PARTIAL and
		// return false.
		if (exitCodeXlsx == 1) {
			task.setStatus(Task.STATUS_FAILED);
		} else if (notPartial && exitCodeXlsx != 2) {
			task.setStatus(Task.STATUS_COMPLETE);
		} else {
			task.setStatus(Task.STATUS_PARTIAL);
		}
		return notPartial && exitCodeXlsx == 0;
	}
	
	@Override
	protected ArrayList<String> createHeaders() {
		ArrayList<String> line = new ArrayList<>();
		line.add(translator.getText("User"));
		line.add(translator.getText("Role"));
		line.add(translator.getText("Tcodes used"));
		line.add(translator.getText("Tcodes used in role"));
		line.add(translator.getText("Tcodes in role"));
		line.add(translator.getText("Coverage"));
		return line;
	}
	
	/** Only the columns this report fills. */
	@Override
	protected void standardHeaders(ArrayList<String> line) {
		// These flags must match the order of values in each row of populateRows. Role description
		// and license category come first, then whatever Report.addUserInformation adds.
		if (params.getBoolean("addRoleDesc"))
			line.add(translator.getText("Role description"));
		if (params.getBoolean("addCat"))
			line.add(translator.getText("License category"));
		if (params.getBoolean("addGroup"))
			line.add(translator.getText("User group"));
		if (params.getBoolean("addName"))
			line.add(translator.getText("Name"));
		if (params.getBoolean("addEmail"))
			line.add(translator.getText("Email"));
		if (params.getBoolean("addALic"))
			line.add(translator.getText("License"));
		if (params.getBoolean("addLock"))
			line.add(translator.getText("Lock status"));
	}
	
	@Override
	protected boolean populateRows(CSVline line) {
		HashMap<String, String[]> usageByUser		= RoleUsageDataGetter.getUsageByUser(task, params, translator);
		HashMap<Integer, String[]> usageByRole		= RoleUsageDataGetter.getUsageByRole(task, params, translator);
		ArrayList<UsageMatchObject> coverage		= RoleUsageDataGetter.getCoverage(usageByUser, usageByRole, task, params, translator);
		coverage.sort(Comparator.comparing(UsageMatchObject::getUser));
		
		int numberOfUsers	= coverage.size();
		// Status is reported about 25 times. For example, 60 users give a tellPoint of 3, so there
		// is an update after every third user.
		int tellPoint		= Utils.ceilDivider(numberOfUsers, 25);
		int counter			= 0;
		// the usage is read by user name only, so groups, lock and expiry filter here
		boolean filterUsers	= !Utils.isEmpty(userGroups) || params.excludeUsersLocked() || params.excludeUsersExpired();
		for (UsageMatchObject match : coverage) {
			// Number of transactions the user used; it is the denominator of the coverage.
			int used			= usageByUser.get(match.getUser()).length;
			SapUser user		= new SapUser(match.getUser(), params.system, params.client);
			// Counted before the filter, so progress follows the position in coverage, including
			// users that are skipped.
			counter++;
			// Usage is keyed only by user name, so group, lock and expiry limits apply here
			// through user_ids.
			if (filterUsers && !Utils.inArray(user_ids, user.getId())) {
				continue;
			}
			ArrayList<Map.Entry<Integer, Integer>> roles = new ArrayList<>(match.getRoleCounts().entrySet());
			// Roles holding the most of the user's used transactions come first.
			roles.sort(Map.Entry.<Integer, Integer>comparingByValue().reversed());
			if (roles.isEmpty()) { // no role holds any of the used tcodes
				// The placeholder still gives the user one row, with 0 in role and 0% coverage.
				roles.add(Map.entry(0, 0));
			}
			for (Map.Entry<Integer, Integer> role : roles) {
				UsageRole usageRole	= UsageRole.getExisting(role.getKey());
				line.add(match.getUser());
				line.add(usageRole == null ? "" : usageRole.name);
				line.add(used + "");
				line.add(role.getValue() + "");
				line.add(usageRole == null ? "" : usageByRole.get(role.getKey()).length + "");
				// For example, a role holding 3 of 8 used transactions gives round(37.5) = 38%.
				line.add(Math.round(100.0 * role.getValue() / used) + "%");
				if (params.getBoolean("addRoleDesc"))
					line.add(usageRole == null ? "" : usageRole.description);
				if (params.getBoolean("addCat"))
					line.add(usageRole == null ? "" : usageRole.getLicenseCategoryName());
				Report.addUserInformation(params, line, user, translator);
				// write pads the line to the column count and clears it back to its prefix. A full
				// file stops the report, and makeReport then marks it partial.
				if (!line.write()) {
					Log.log("um.report.roleUsageMatch.RoleUsageMatch file is maxed out after " + counter + " of " + numberOfUsers + " users.");
					return false;
				}
			}
			// Checked once per user, after all of that user's rows are written.
			if (counter % tellPoint == 0) {
				String status	= translator.getText(OUTPUT_STATUSTEXT, new String[]{"" + counter, "" + numberOfUsers});
				Log.log(Memory.statement(status));
				task.setStatusDetails(status);
			}
		}
		return true;
	}
}
