/*
 * Produces one CSV row per user, role and tcode combination of a role-based report.
 * getCSVStatement builds a CREATE TABLE whose body is the SELECT from getStatement, so the query
 * result fills the report's work table; makeData then turns each row of that table into a
 * DetailsBoth, and writeContent writes it out. The flags addRoleDesc, addCat and addComp each add
 * a column to the table, to the SELECT and to the values read from a row, so a change to one must
 * be made in all three places. Roles are shared through the UsageRole cache, so a role that
 * appears in many rows is built only once.
 */
package um.report.rolebased;

import cn.Log;
import cn.SapUser;
import cn.Tcode;
import cn.Utils;
import cn.fendalix.CSVline;

import java.sql.Date;
import java.sql.ResultSet;

import um.Usage;
import um.UsageRole;
import um.report.Report;

class DetailsBoth {
	private final SapUser user;
	private final UsageRole role;
	private final Tcode tcode;
	private final boolean isUsed;
	private final boolean indirect;

	private DetailsBoth(SapUser user, UsageRole role, Tcode tcode,
			boolean indirect, Usage usage) {
		this.user = user;
		this.role = role;
		this.tcode = tcode;
		// When a role has no user, the LEFT JOIN leaves user_id null, which getInt reads as 0;
		// such rows are never marked indirect or used.
		this.indirect = indirect && user.getId() > 0;
		// Usage is checked only when the role has assigned users, the tcode has a name and a real
		// user is present; then both the tcode and the user must appear in the usage data.
		if (role.getUserCount() > 0
				&& !Utils.isEmpty(tcode.name)
				&& user.getId() > 0) {
			this.isUsed = usage.isUsedTcode(tcode.id) && usage.isUsedUser(user.getId());
		} else {
			this.isUsed = false;
		}
	}

	static DetailsBoth makeData(RoleBased report, ResultSet rs) {
		DetailsBoth rbd;
		try {
			final SapUser user = SapUser.getById(rs.getInt("user_id"));
			final Tcode tcode = Tcode.getById(rs.getInt("tcode_id"));
			int role_id = rs.getInt("role_id");
			final UsageRole role;
			// A cached role keeps the description and category read when it was first created,
			// even if later rows differ.
			if (UsageRole.exists(role_id)) {
				role = UsageRole.getExisting(role_id);
			} else {
				String description = report.params.getBoolean("addRoleDesc") 
						? rs.getString("description")
								: "";
						int licCatId = report.params.getBoolean("addCat")
								? rs.getInt("license_category_id")
										: -1;
								
								role = UsageRole.create(role_id, rs.getString("role"), description,
										rs.getString("type").contentEquals("C"), report.params.system,
										report.params.client, licCatId);
			}
			// The direct column is selected only when addComp is set, so it is read only then; any
			// assignment that is not direct counts as indirect.
			if (report.params.getBoolean("addComp")) {
				rbd = new DetailsBoth(user, role, tcode, !rs.getBoolean("direct"), report.usage);
			} else {
				rbd = new DetailsBoth(user, role, tcode, false, report.usage);
			}
			return rbd;
		} catch (Exception e) {
			Log.log("um.report.rolebased.GroupingBoth makeData FAILED!");
			Log.logException(e);
			return null;
		}
	}

	static boolean writeContent(CSVline line, RoleBased report, DetailsBoth rbd) {
		line.add(rbd.user.username);
		// Composite roles go in the second column with the first left blank. Single roles go in
		// the first column, and the second holds the composite roles that assign them when the
		// assignment is indirect.
		if (rbd.role.isComposite) {
			line.add("");
			line.add(rbd.role.name);
		} else {
			line.add(rbd.role.name);
			if (report.params.getBoolean("addComp") && rbd.indirect) {
				line.add(Report.getCompositesAssigningRole(rbd.user.getId(), rbd.role.id));
			} else {
				line.add("");
			}
		}
		line.add(rbd.tcode.name);
		if (rbd.isUsed) {
			// Unused combinations show "0" days without querying the usage data.
			line.add("" + report.usage.getDaysUsed(rbd.user, rbd.tcode));
		} else {
			line.add("0");
		}
		if (report.params.getBoolean("addMonthOfLastUsage")) {
			if (rbd.isUsed) {
				final Date lastUsed = report.usage.getLastUsage(rbd.user.getId(), rbd.tcode.id);
				line.add(lastUsed == null ? "" : lastUsed.toString());
			} else {
				line.add("");
			}
		}
		if (report.params.getBoolean("addTcodeDesc")) {
			line.add(rbd.tcode.description);
		}
		report.addRoleSelections(line, rbd.role);
		if (report.params.getBoolean("addAlt")) {
			line.add(Report.getAlternativeRoles(rbd.user, rbd.tcode.name));
		}
		Report.addUserInformation(report.params, line, rbd.user, report.translator);
		// reset runs whatever write returns, so the next row starts empty; false tells the caller
		// to stop writing.
		boolean goOn = line.write();
		line.reset();
		if (!goOn) {
			Log.log("CSVfile has returned FALSE, either because file is maxed out or something FAILED!");
		}
		return goOn;
	}

	static String getCSVStatement(Report report) {
		StringBuilder cre = new StringBuilder(
				"CREATE TABLE `" + report.getCSVtable() + "` (\n"
						+ "	`report_id` int NOT NULL AUTO_INCREMENT, \n");
		if (report.params.getBoolean("addRoleDesc")) {
			cre.append("description varchar(80),\n");
		}
		if (report.params.getBoolean("addCat")) {
			cre.append("license_category_id int,\n");
		}
		if (report.params.getBoolean("addComp")) {
			cre.append("direct tinyint,\n");
		}
		cre.append("	`role_id` int,\n"
				+ "	`type` CHAR(1),\n"
				+ "	`role` varchar(30),\n"
				+ "	`user_id` int,\n"
				+ "	`tcode_id` int,\n"
				+ "	PRIMARY KEY (`report_id`) \n"
				+ ") DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci \n");
		// The SELECT follows the column list directly, so one statement creates the table and
		// fills it from the query. Columns are matched by name, which is why the SELECT uses the
		// aliases role_id, user_id and tcode_id.
		return cre.toString() + getStatement(report);
	}

	private static String getStatement(Report report) {
		StringBuilder sql = new StringBuilder("SELECT \n");
		String um_role_tcode_name = "um_role_tcode";
		if (report.params.getBoolean("addRoleDesc")) {
			sql.append("r.description,\n");
		}
		if (report.params.getBoolean("addCat")) {
			sql.append("r.license_category_id,\n");
		}
		if (report.params.getBoolean("addComp")) {
			sql.append("ur.direct,\n");
		}
		sql.append("r.id AS role_id,\n"
				+ "r.type,\n"
				+ "r.role,\n"
				+ "ur.user_id AS user_id,\n"
				+ "rt.tcode_id AS `tcode_id`\n"
				+ "FROM um_role AS r \n"
				+ "LEFT JOIN " + um_role_tcode_name + " AS rt ON rt.role_id = r.id AND rt.um_delete = 0 \n"
				+ "LEFT JOIN um_user_role AS ur ON ur.role_id = r.id AND ur.um_delete = 0 \n");
		// The u alias exists only when one of these four conditions holds, so any later clause
		// that names u depends on the same conditions.
		if (!Utils.isEmpty(report.user_ids) || !Utils.isEmpty(report.userGroups)
				|| report.params.excludeUsersExpired() || report.params.excludeUsersLocked()) {
			sql.append("LEFT JOIN um_user AS u ON u.id = ur.user_id AND u.um_delete = 0 \n");
		}	
		if (report.params.getRoleJournalAttributes().length > 0) {
			sql.append("LEFT JOIN um_role_attributes AS ra ON ra.role_id = r.id \n");
		}
		sql.append("WHERE\n"
				+ "	r.system = '" + sqlString(report.params.system) + "' "
				+ "AND r.client = '" + sqlString(report.params.client) + "' AND "
				+ "	r.um_delete = 0\n");
		Report.sqlAddRoleSelections(sql, report);
		Report.sqlAddUserSelections(sql, report);
		Report.sqlAddTcodeSelections(sql, report);
		return sql.toString();
	}

	/**
	 * Doubles backslashes and single quotes so the value can sit inside a single-quoted SQL
	 * literal, e.g. O'B becomes O''B.
	 */
	private static String sqlString(Object value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

}
