/*
 * Produces one CSV row per role of a role-based report, with counts of assigned users and granted
 * tcodes and how many of each were used. getCSVStatement builds a CREATE TABLE filled by the
 * SELECT from getStatement, which computes ucount and tcount per role in subqueries. makeData
 * turns each row into a DetailsNone, reusing roles already in the UsageRole cache, and
 * writeContent writes the row out. The addRoleDesc and addCat flags each add the same optional
 * column to the table, the SELECT and the row read, so they must stay in step.
 */
package um.report.rolebased;

import cn.Log;
import cn.Utils;
import cn.fendalix.CSVline;

import java.sql.ResultSet;
import java.sql.SQLException;

import um.UsageRole;
import um.report.Report;

class DetailsNone {
	private final UsageRole role;
	private boolean isUsed = false;

	private DetailsNone(UsageRole role) {
		this.role = role;
	}

	static DetailsNone makeData(RoleBased report, ResultSet rs) {
		DetailsNone rbd;
		try {
			int role_id = rs.getInt("role_id");
			final UsageRole role;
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
				// Counts are set only when the role is first created here; a role already in the
				// cache keeps whatever counts it had. Composite roles do not take tcount.
				role.setUserCount(rs.getInt("ucount"));
				if (!role.isComposite) {
					role.setTcodeCount(rs.getInt("tcount"));
				}
			}
			rbd = new DetailsNone(role);              
			// Example: a role with 5 tcodes and no users is not used, so writeContent prints 0
			// used tcodes and no last-usage date without looking at the usage data.
			rbd.isUsed = role.getTcodeCount() > 0 && role.getUserCount() > 0;
			return rbd;
		} catch (SQLException e) {
			Log.log("DetailsNone makeData FAILED!");
			Log.logException(e);
			return null;
		}
	}

	/**
	 * Column order: the role name goes in the first column for single roles or the second for
	 * composites, followed by assigned users, users who used the role, tcode count, used tcodes,
	 * the optional last usage and the role selections.
	 */
	static boolean writeContent(CSVline line, RoleBased report, DetailsNone rbd) {
		if (rbd.role.isComposite) {
			line.add("");
			line.add(rbd.role.name);
		} else {
			line.add(rbd.role.name);
			line.add("");
		}
		line.add("" + rbd.role.getUserCount());
		line.add("" + RoleBased.usersUsedRole(rbd.role, report.usage));
		line.add("" + rbd.role.getTcodeCount());
		if (rbd.isUsed) {
			line.add("" + RoleBased.tcodesUsedInRoleByUsers(rbd.role, report.usage));
		} else {
			line.add("0");
		}
		if (report.params.getBoolean("addMonthOfLastUsage")) {
			if (rbd.isUsed) {
				line.add(report.usage.getLastUsage(rbd.role));
			} else {
				line.add("");
			}
		}
		report.addRoleSelections(line, rbd.role);
		// reset runs whatever write returns, so the next row starts empty; false tells the caller
		// to stop writing.
		boolean goOn = line.write();
		line.reset();
		if (!goOn) {
			Log.log("CSVfile has returned FALSE, either because file is maxed out or something FAILED!");
		}
		return goOn;
	}

	static String getCSVStatement(RoleBased report) {
		StringBuilder cre = new StringBuilder(
				"CREATE TABLE `" + report.getCSVtable() + "` (\n"
						+ "	`report_id` int NOT NULL AUTO_INCREMENT, \n");
		if (report.params.getBoolean("addRoleDesc")) {
			cre.append("description varchar(80),\n");
		}
		if (report.params.getBoolean("addCat")) {
			cre.append("license_category_id int,\n");
		}
		cre.append("	`ucount` int,\n"
				+ "	`tcount` int,\n"
				+ "	`role_id` int,\n"
				+ "	`type` CHAR(1),\n"
				+ "	`role` varchar(30),\n"
				+ "	PRIMARY KEY (`report_id`) \n"
				+ ") DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci \n");
		return cre.toString() + getStatement(report);
	}

	private static String getStatement(Report report) {
		StringBuilder sql = new StringBuilder(
				"SELECT DISTINCT(r.id) AS role_id,\n");
		String um_role_tcode_name = "um_role_tcode";
		if (report.params.getBoolean("addRoleDesc")) {
			sql.append("r.description,\n");
		}
		if (report.params.getBoolean("addCat")) {
			sql.append("r.license_category_id,\n");
		}
		// ucount counts assignments not marked deleted. tcount also requires delete_flag = 0, so
		// flagged tcode links are left out of the count.
		sql.append("(SELECT COUNT(user_id) FROM um_user_role WHERE role_id = r.id AND um_delete = 0) AS ucount,\n"
				+ "(SELECT COUNT(tcode_id) FROM " + um_role_tcode_name + " WHERE role_id = r.id AND um_delete = 0 AND delete_flag = 0) AS tcount,\n"
				+ "r.type,\n"
				+ "r.role\n"
				+ "FROM um_role AS r \n");

		// The user tables are joined only when a user filter or exclusion applies, so without one
		// each role appears once even before DISTINCT.
		if (!Utils.isEmpty(report.user_ids) || !Utils.isEmpty(report.userGroups)
				|| report.params.excludeUsersExpired() || report.params.excludeUsersLocked()) {
			sql.append("LEFT JOIN um_user_role AS ur ON ur.role_id = r.id AND ur.um_delete = 0 \n"
					+ "LEFT JOIN um_user AS u ON u.id = ur.user_id AND u.um_delete = 0 \n");
		}
		if (!Utils.isEmpty(report.tcode_ids)) {
			sql.append("LEFT JOIN " + um_role_tcode_name + " AS rt ON rt.role_id = r.id AND rt.um_delete = 0 \n");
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
