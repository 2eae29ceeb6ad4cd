/*
 * Writes a usage report whose rows are usage records grouped by user, by tcode, or by user, tcode,
 * program and type, depending on the "group" parameter. The constructor runs the grouped SQL from
 * getStatement through readUsage and keeps the result. createHeaders and populateRows then use the
 * same group code so that columns line up with the data. For each record populateRows appends the
 * group columns, the usage count and optional mapping, description, user and role columns, and can
 * write several lines per record when roles are listed one per line. Role lookups share one static
 * per-user cache in getUserRoles.
 */
package um.report;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.Role;
import cn.SapUser;
import cn.Tcode;
import cn.Utils;
import cn.fendalix.CSVline;
import cn.rallalin.Task;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import um.Usage;
import um.UsageMapping;
import um.UsageRecord;
import um.UsageRole;

class UsageOnly extends Report {

	UsageOnly(Task task, Parameters params) {
		super(task, params);
		
		Log.log("Loading usage data.");
		// Runs after super so that params and the inherited user and tcode filters are available
		// to the query.
		usage = readUsage();
		
		// usage mapping
		if (params.getBoolean("addUsageMapping")) {
			Log.log("Preping usage mapping.");
			UsageMapping.setSystemClient(params.system, params.client);
		}
	}

	@Override
	protected ArrayList<String> createHeaders() {
		
		// An unknown group code yields no headers, matching the SQL that then uses 0 as usage and
		// adds no GROUP BY.
		ArrayList<String> line = new ArrayList<>();
		// group by normal search options
		switch (params.getString("group")) {
			case "b": // grouping by user, tcode, program and type
				line.add(translator.getText("User"));
				line.add(translator.getText("Tcode"));
				line.add(translator.getText("Program"));
				line.add(translator.getText("Type"));

				if (params.getBoolean("addUsageMappingType"))
					line.add(translator.getText("Type description"));

				line.add(translator.getText("Days used"));

				if (params.getBoolean("addUsageMapping")) {
					line.add(translator.getText("Mapped transaction"));
					line.add(translator.getText("Mapped program"));
					line.add(translator.getText("Mapped type"));
				}

				break;
			case "u": // grouping only by user
				line.add(translator.getText("User"));
				line.add(translator.getText("Tcodes used"));
				break;
			case "t": // grouping only by tcode
				line.add(translator.getText("Tcode"));
				line.add(translator.getText("Program"));
				line.add(translator.getText("Type"));

				if (params.getBoolean("addUsageMappingType"))
					line.add(translator.getText("Type description"));

				line.add(translator.getText("Users who have used tcode"));

				if (params.getBoolean("addUsageMapping")) {
					line.add(translator.getText("Mapped transaction"));
					line.add(translator.getText("Mapped program"));
					line.add(translator.getText("Mapped type"));
				}

				break;
			default:
				break;
		}
		
		return line;
	}

	@Override
	protected boolean populateRows(CSVline line) {

		String group = params.getString("group");

		// Progress steps are sized on the number of records read, so a record written as several
		// role lines still counts once.
		int numberOfRecords = usage.getUsageArray().length;
		int tellPoint = Utils.ceilDivider(numberOfRecords, 25);
		int counter = 0;
		String status = null;
		String maxOutput = "" + numberOfRecords;

		UsageMapping mapping = null;

		// This local shadows the static list of the same name and receives the array copy from
		// getAssigningRoles.
		UsageRole[] assigningRoles = UsageRole.EMPTY_ROLEARRAY;

		for (UsageRecord ur : usage.getUsageArray()) {

			switch (group) {
				case "b":
					line.add(ur.getUser());
					line.add(ur.getTcode());
					line.add(ur.getProgram());
					line.add(ur.getType());
	
					if (params.getBoolean("addUsageMappingType"))
						line.add(usage.getTypeDescription(ur.getType()));
	
					break;
				case "u": // group BY USER
					line.add(ur.getUser());
					break;
				case "t": // group BY TCODE
					line.add(ur.getTcode());
					line.add(ur.getProgram());
					line.add(ur.getType());
	
					if (params.getBoolean("addUsageMappingType"))
						line.add(usage.getTypeDescription(ur.getType()));
	
					break;
			}

			// usage count
			line.add(ur.getUsage() + "");

			// add usage mapping
			if (params.getBoolean("addUsageMapping")) {
				mapping = UsageMapping.getMapping(ur.getTcode(), ur.getProgram(),  ur.getType());
				line.add(mapping.mapped_transaction);
				line.add(mapping.mapped_program);
				line.add(mapping.mapped_type);
			}

			// add date of last usage
			if (params.getBoolean("addMonthOfLastUsage"))
				line.add(ur.getLast_used().toString());

			if (params.getBoolean("addTcodeDesc"))
				line.add(Tcode.getById(ur.getTcode_id()).description);

			// A new SapUser per record means getUserRoles, which compares by reference, reloads
			// roles for each record; the indicator and role lookups of the same record do share
			// one load.
			SapUser user = new SapUser(ur.getUser(), params.system, params.client);

			Report.addUserInformation(params, line, user, translator);

			// role information
			if (params.getBoolean("addAssignmentIndicator"))
				line.add(isTcodeAssigned(user, ur.getTcode()) ? translator.getText("Yes") : translator.getText("No"));

			// A null tcode short-circuits to an empty role array instead of searching the user's
			// roles.
			if (params.getBoolean("addAssigningRoles")) {

				// add assigned roles
				assigningRoles = (ur.getTcode() == null) ? UsageRole.EMPTY_ROLEARRAY : getAssigningRoles(user, ur.getTcode());

				// in case we like to show all roles in one line, delimited by comma
				if (params.getBoolean("addAssigningRolesSplit")) {
					// Split mode keeps exactly one output line per record: all role names are
					// joined with ", ", or the field is left empty.
					if (assigningRoles.length > 0) {
						ArrayList<String> roleNames = new ArrayList<>();
						for (Role assigningRole : assigningRoles) {
							roleNames.add(assigningRole.name);
						}
						line.add(String.join(", ", roleNames.toArray(Utils.EMPTYSTRINGARRAY)));
						
					} else {
						// add empty field
						line.add("");
					}
					line.write();
				} else {
				
					// Without split, each assigning role produces its own written line, so one
					// record can expand to several output lines.
					if (assigningRoles.length > 0) {
						line.start();
						for (UsageRole assigningRole : assigningRoles) {
							line.add(assigningRole.name);
	
							if (params.getBoolean("addAssigningRolesDescription"))
								line.add(assigningRole.description);
	
							if (params.getBoolean("addAssigningRolesSapStar"))
								line.add(assigningRole.getSapStarLicense(translator));
	
							if (params.getBoolean("addAssigningRolesLicense"))
								line.add(assigningRole.getLicenseCategoryName());
	
							if (params.getBoolean("addAssigningRolesAlternatives"))
								line.add(getAlternativeRoles(user, ur.getTcode()));
	
							line.write();
							line.reset();
						}
						line.clear();
					} else {
						// With no assigning role, placeholders keep the optional role columns
						// aligned with the headers before one line is written.
						line.add(""); // role name
						if (params.getBoolean("addAssigningRolesDescription"))
							line.add(""); // role desc
						if (params.getBoolean("addAssigningRolesSapStar"))
							line.add(""); // sap star license
						if (params.getBoolean("addAssigningRolesLicense"))
							line.add(""); // license
						if (params.getBoolean("addAssigningRolesAlternatives"))
							line.add(getAlternativeRoles(user, ur.getTcode()));
						line.write();
					}
				}
			} else {
				// When role columns are off, alternatives can still be added, and exactly one line
				// is written.
				if (params.getBoolean("addAssigningRolesAlternatives"))
					line.add(getAlternativeRoles(user, ur.getTcode()));
				line.write();
			}

			counter++;

			if (counter % tellPoint == 0) {
				status = translator.getText("Writing {1} of {2}", new String[]{"" + counter, maxOutput});
				Log.log(Memory.statement(status));
				task.setStatusDetails(status);
			}

		}

		return true;
	}


	/**
	 * When the usage table is missing, a Usage is still returned from Usage.getInstance, so
	 * populateRows always has an object to iterate.
	 */
	protected Usage readUsage() {

		String table = Usage.getUsageTable(params.system, params.client);

		if (DB.isTable(table)) {
			String sql = getStatement(table);
			// retrieve data
			return Usage.getUsageFromStatement(sql, params.system,
					params.client, params.getFromDate(), params.getToDate());
		}

		Log.log("NO USAGE EXISTS for " + params.system + " / " + params.client + ". Table does not exist " + table);
		
		return Usage.getInstance(params.system, params.client, params.getFromDate(), params.getToDate());
	}

	private String getStatement(String table) {

		// The usage aggregate depends on the group: "b" counts distinct dates, "u" distinct
		// tcodes, "t" distinct users, and any other code yields 0.
		StringBuilder sql = new StringBuilder("SELECT MAX(date) AS last_used, ");


		// decide which kind of aggregation
		switch (params.getString("group")) {
			case "b": // group by user, tcode, program and type
				sql.append("COUNT(DISTINCT(usagetable.date)) AS `usage`, ");
				break;
			case "u": // group by user only
				sql.append("COUNT(DISTINCT(usagetable.tcode)) AS `usage`, ");
				break;
			case "t": // group by tcode only
				sql.append("COUNT(DISTINCT(usagetable.user)) AS `usage`, ");
				break;
			default:
				sql.append("0 AS `usage`, ");
				break;
		}

		// choose the table
		sql.append("usagetable.* FROM `" + table + "` AS usagetable \n");

		// The user table is joined only when some user filter is active, so unfiltered reports
		// avoid the join.
		if ( !Utils.isEmpty(user_ids) || !Utils.isEmpty(userGroups)
				|| params.excludeUsersExpired() || params.excludeUsersLocked()) {
			// if we need to limit users, join user table on usage table
			sql.append("LEFT JOIN um_user AS u ON u.user = usagetable.user AND u.um_delete = 0 AND u.system = '"+ params.system + "' AND u.client = '" + params.client + "'\n");
		}

		if (!Utils.isEmpty(tcode_ids)) {
			sql.append("LEFT JOIN um_tcode AS ut ON ut.tcode = usagetable.tcode AND ut.um_delete = 0 AND ut.system = '" + params.system + "' AND ut.client = '" + params.client + "'\n");
		}

		sql.append("WHERE `date` <> '0000-00-00'\n");

		if (params.getFromDate() != null) sql.append("AND `date` >= '" + params.getFromDate() + "'\n");
		if (params.getToDate() != null) sql.append("AND `date` <= '" + params.getToDate() + "'\n");

		// This tcode filter relies on the um_tcode join added above under the same condition.
		if (!Utils.isEmpty(tcode_ids)) sql.append("AND ut.id IN (" + Utils.toQuotedString(tcode_ids) + ")\n");

		Report.sqlAddUserSelections(sql, this);

		// grouping and ordering
		switch (params.getString("group")) {
			case "b": // group by user, tcode, program and type
				sql.append("GROUP BY `user`, `tcode`, `program`, `type` ORDER BY `user` ASC, `tcode` ASC, last_used DESC\n");
				break;
			case "u": // group by user only
				sql.append("GROUP BY `user` ORDER BY `user` ASC, last_used DESC\n");
				break;
			case "t": // group by tcode only
				sql.append("GROUP BY `tcode` ORDER BY `tcode` ASC, last_used DESC\n");
				break;
		}

		// limit the number of rows in the result set
		if (params.isExcel() && (params.getLimit() == 0 || params.getLimit() > 1000000)) {
			// Excel output with no limit, or a limit above 1,000,000, is capped at 1,048,576 rows.
			// Otherwise a positive limit is used as given, and a limit of 0 adds no LIMIT clause.
			sql.append("LIMIT 1048576;");
		} else if (params.getLimit() > 0) sql.append("LIMIT "+ params.getLimit() + ";");

		Log.log("Usage statement:\n" + sql.toString());
		return sql.toString();
	}

	
	/**
	 * Static scratch list reused by every call to getAssigningRoles; it is cleared on entry and
	 * not meant to be held by callers.
	 */
	private static final ArrayList<UsageRole> assigningRoles = new ArrayList<>();

	private static UsageRole[] getAssigningRoles(SapUser user, String tcode) {
		assigningRoles.clear();

		for (UsageRole role : getUserRoles(user)) {
			if (role.hasTcode(tcode))
				assigningRoles.add(role);
		}

		// The list is turned into an array here, so the caller's result is not altered by the next
		// clear.
		return assigningRoles.toArray(UsageRole.EMPTY_ROLEARRAY);
	}

	/**
	 * Stops at the first directly assigned role that contains the tcode.
	 */
	private static boolean isTcodeAssigned(SapUser user, String tcode) {
		for (UsageRole role : getUserRoles(user)) {
			if (role.hasTcode(tcode))
				return true;
		}
		return false;
	}


	// Directly assigned roles of the last user looked up.
	private static final ArrayList<UsageRole> currentRoles = new ArrayList<>();
	/**
	 * Cache key for currentRoles; compared by reference, not by id.
	 */
	private static SapUser currentUser = null;
	private static PreparedStatement PS_load_roles = null;

	/**
	 * Returns only directly assigned roles (direct = 1). The returned list is the shared cache and
	 * changes on the next lookup for a different user.
	 */
	private static ArrayList<UsageRole> getUserRoles(SapUser user) {
		// roles are only read again when the user changes

		if (currentUser != user) {
			currentRoles.clear();
			
			// Prepared lazily on first use and then kept for all later lookups.
			if (PS_load_roles == null)
				PS_load_roles = DB.prepareStatement("SELECT id, `role`, `description`, `type`, `system`, `client`, `license_category_id` FROM um_role WHERE id IN (\tSELECT role_id FROM um_user_role WHERE user_id = ? AND `direct` = 1);");

			// Users with an id of 0 or less get an empty role list without a query.
			if (user.getId() > 0) {
				try {
					PS_load_roles.setInt(1, user.getId());
					ResultSet rs = PS_load_roles.executeQuery();
					while (rs.next()) {
						// The fourth column becomes a boolean that is true only when its value is
						// "C".
						UsageRole role = new UsageRole(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4).contentEquals("C"), rs.getString(5), rs.getString(6), rs.getInt(7));
						currentRoles.add(role);
					}
					rs.close();
				} catch (Exception e) {
					Log.log("UsageRole failed at getUserRoles().");
					Log.logException(e);
				}
			}

			// Set even when loading failed, so a failed or partial load is kept for this user
			// until the user changes.
			currentUser = user;
		}

		return currentRoles;
	}
}
