/*
 * Produces one CSV row per role and tcode pair of a role-based report, showing how many users hold
 * the role and how many of them used the tcode. getCSVStatement builds a CREATE TABLE filled by
 * the SELECT from getStatement. makeData turns each row into a DetailsTcode, reusing roles from
 * the UsageRole cache, and writeContent writes it out. The addRoleDesc and addCat flags each add a
 * matching column to the table, the SELECT and the row read, so they must be changed together.
 */
package um.report.rolebased;

import cn.Log;
import cn.Tcode;
import cn.Utils;
import cn.fendalix.CSVline;

import java.sql.ResultSet;
import java.sql.SQLException;

import um.UsageRole;
import um.report.Report;

class DetailsTcode {
	private final UsageRole role;
	private final Tcode tcode;
	private boolean isUsed = false;

	private DetailsTcode(UsageRole role, Tcode tcode) {
		this.role = role;
		this.tcode = tcode;
	}

	static DetailsTcode makeData(RoleBased report, ResultSet rs) {
		DetailsTcode rbd;
		try {
			final Tcode tcode = Tcode.getById(rs.getInt("tcode_id"));
			final int role_id = rs.getInt("role_id");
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
				// ucount is set only when the role is first created, so a cached role keeps its
				// earlier user count; the tcode count is not set here.
				role.setUserCount(rs.getInt("ucount"));
			}
			rbd = new DetailsTcode(role, tcode);              
			// A role with no users, or a tcode without a name, stays unused, so its row shows 0
			// users and no date. Otherwise usage is checked for the tcode alone, and the count per
			// role is left to writeContent.
			if (rbd.role.getUserCount() > 0 && !Utils.isEmpty(tcode.name)) {
				rbd.isUsed = report.usage.isUsedTcode(tcode.id);
			}
			return rbd;
		} catch (SQLException e) {
			Log.log("DetailsTcode makeData FAILED!");
			Log.logException(e);
			return null;
		}
	}

	static boolean writeContent(CSVline line, RoleBased report, DetailsTcode rbd) {
		if (rbd.role.isComposite) {
			line.add("");
			line.add(rbd.role.name);
		} else {
			line.add(rbd.role.name);
			line.add("");
		}
		// Columns are role or composite name, tcode, assigned users and users who used the tcode,
		// then the optional date and description, then the role selections.
		line.add(rbd.tcode.name);
		line.add("" + rbd.role.getUserCount());
		if (rbd.isUsed) {
			line.add("" + RoleBased.usersUsedTcode(rbd.role, rbd.tcode, report.usage));
		} else {
			line.add("0");
		}
		if (report.params.getBoolean("addMonthOfLastUsage")) {
			if (rbd.isUsed) {
				line.add(report.usage.getLastUsage(rbd.tcode, rbd.role));
			} else {
				line.add("");
			}
		}
		if (report.params.getBoolean("addTcodeDesc")) {
			line.add(rbd.tcode.description);
		}
		report.addRoleSelections(line, rbd.role);
		// reset runs whatever write returns, so the next row starts empty; false tells the caller
		// to stop writing.
		boolean goOn = line.write();
		line.reset();
		if (!goOn) {
			Log.log("DetailsTcode writeContent "
					+ "CSVfile has returned FALSE, either because file is maxed out or something FAILED!");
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
		cre.append("	`ucount` int,\n"
				+ "	`tcode_id` int,\n"
				+ "	`tcode` varchar(20),\n"
				+ "	`role_id` int,\n"
				+ "	`type` CHAR(1),\n"
				+ "	`role` varchar(30),\n"
				+ "	PRIMARY KEY (`report_id`) \n"
				+ ") DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci \n");
		return cre.toString() + getStatement(report);
	}

	private static String getStatement(Report report) {
		// DISTINCT collapses the rows that the user joins repeat, since no user column is
		// selected.
		StringBuilder sql = new StringBuilder(
				"SELECT DISTINCT \n");
		String um_role_tcode_name = "um_role_tcode";
		if (report.params.getBoolean("addRoleDesc")) {
			sql.append("r.description,\n");
		}
		if (report.params.getBoolean("addCat")) {
			sql.append("r.license_category_id,\n");
		}
		// The LEFT JOIN keeps roles that grant no tcode; their tcode_id is null, which getInt
		// reads as 0.
		sql.append("(SELECT COUNT(user_id) FROM um_user_role WHERE role_id = r.id AND um_delete = 0) AS ucount,\n"
				+ "rt.tcode_id AS tcode_id,\n"
				+ "r.id AS role_id,\n"
				+ "r.type,\n"
				+ "r.role\n"
				+ "FROM um_role AS r \n"
				+ "LEFT JOIN " + um_role_tcode_name + " AS rt ON rt.role_id = r.id AND rt.um_delete = 0 \n");
		if (report.params.getRoleJournalAttributes().length > 0) {
			sql.append("LEFT JOIN um_role_attributes AS ra ON ra.role_id = r.id \n");
		}
		// The u alias exists only when one of these four conditions holds, so any later clause
		// that names u depends on the same conditions.
		if (!Utils.isEmpty(report.user_ids) || !Utils.isEmpty(report.userGroups)
				|| report.params.excludeUsersExpired() || report.params.excludeUsersLocked()) {
			sql.append("LEFT JOIN um_user_role AS ur ON ur.role_id = r.id AND ur.um_delete = 0 \n"
					+ "LEFT JOIN um_user AS u ON u.id = ur.user_id AND u.um_delete = 0 \n");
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
