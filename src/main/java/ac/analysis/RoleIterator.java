/*
 * Serves roles to the analysis as if each were a user: each AnalysisUser it returns carries the
 * role name and wraps one AnalysisRole. The constructor reloads org levels, fixes the list of role
 * ids, and prepares the per-role lookup. The ids are either given in the task parameters or found
 * by a query built in getStatement. nextUser then reads one role row per call in list order, and
 * hasNext and getTotal count roles.
 */
package ac.analysis;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.Role;
import cn.TaskParameters;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RoleIterator implements AnalysisIterator {

	private final TaskParameters params;
	private final int totalUsers;
	/**
	 * Static, so it adds up across every iterator in the process; only successful lookups add to
	 * it.
	 */
	private static long timeSpentgettingUsers = 0;
	private final int[] allRoleIds;
	private int index = 0;
	/**
	 * Replaced by each constructor, so every iterator uses the statement prepared last.
	 */
	private static PreparedStatement PS_getNextRole;

	public RoleIterator(final TaskParameters params) {
		this.params = params;

		OrgLevel.loadOrgLevels(params.system, params.client);

		String sql;

		// Explicit role ids skip the lookup query.
		if (params.getStringArray("role").length > 0) {
			this.allRoleIds = params.getRoleIds();
			Log.log(Memory.statement("ac.report.tools.RoleIterator has been given list of role ids"
					+ ": \n" + Utils.toQuotedString(this.allRoleIds)));
		} else {
			sql = "SELECT DISTINCT(id) " + RoleIterator.getStatement(this.params)
					+ " ORDER BY `role`;";
			Log.log(Memory.statement("ac.report.tools.RoleIterator finding role ids: \n" + sql));
			this.allRoleIds = RoleIterator.findRoleIds(sql, this.params);
		}

		this.totalUsers = allRoleIds.length;
		Log.log(Memory.statement(
				"ac.report.tools.RoleIterator expecting " + this.totalUsers + " roles."));

		// With showRoleAssignment the row carries a count of user links; otherwise the column is
		// the constant -2 and no count runs.
		if (this.params.getBoolean("showRoleAssignment")) {
			RoleIterator.PS_getNextRole = DB.prepareStatement(
					"SELECT `role`, `type`, `description`, `star_category_step`,"
					+ " (SELECT COUNT(user_id) FROM um_user_role WHERE role_id = id) AS assignments"
					+ " FROM um_role WHERE id = ?;");
		} else {
			RoleIterator.PS_getNextRole = DB.prepareStatement(
					"SELECT `role`, `type`, `description`, `star_category_step`,"
					+ " -2 AS assignments"
					+ " FROM um_role WHERE id = ?;");
		}
	}

	@Override
	public final AnalysisUser nextUser() {
		// The index advances even when the lookup returns null; there is no bound check, so
		// callers must ask hasNext first.
		return RoleIterator.createDummyUser(
				allRoleIds[index++], this.params.system, this.params.client);
	}

	@Override
	public boolean hasNext() {
		return this.index < this.totalUsers;
	}

	@Override
	public int getTotal() {
		return this.totalUsers;
	}

	@Override
	public long getTimeSpentGettingUsers() {
		return TimeUnit.NANOSECONDS.toMillis(timeSpentgettingUsers);
	}

	private static final AnalysisUser createDummyUser(final int role_id, final String system,
			final String client) {
		long startTime = System.nanoTime();

		try {
			RoleIterator.PS_getNextRole.setInt(1, role_id);
			final ResultSet rs = RoleIterator.PS_getNextRole.executeQuery();
			String rolename;
			String description;
			AnalysisUser au;
			// No row for the id yields null, and time is added only when a row is found.
			if (rs.next()) {
				rolename = rs.getString(1);
				description = rs.getString(3);
				final AnalysisRole role =
						new AnalysisRole(role_id,
								rolename,
								(description == null) ? "" : description,
								rs.getInt("star_category_step"),
								Role.isComposite(rs.getString(2)),
								system,
								client);

				role.assignments = rs.getInt("assignments");

				au = new AnalysisUser(rolename,
						system, client,
						role);
				timeSpentgettingUsers += System.nanoTime() - startTime;

				return au;
			}
			rs.close();
		} catch (final SQLException e) {
			Log.log("ac.report.tools.RoleIterator Failed to read role data for dummy users.");
			Log.logException(e);
		}

		return null;
	}

	private static int[] findRoleIds(final String sql, final TaskParameters params) {
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		try {
			final PreparedStatement ps = DB.prepareStatement(sql);
			int parameterIndex = 1;
			// Binds each "?" in the text alternately: odd positions get system and even positions
			// get client. getStatement always lists system before client, so with roleType "A" the
			// four placeholders get system, client, system, client.
			for (int i = 0; i < sql.length(); i++) {
				if (sql.charAt(i) == '?') {
					ps.setString(parameterIndex,
							(parameterIndex % 2 == 1) ? params.system : params.client);
					parameterIndex++;
				}
			}
			final ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ids.add(rs.getInt(1));
			}
			rs.close();
			ps.close();
		} catch (final SQLException e) {
			Log.log("ac.report.tools.RoleIterator Failed to find role ids.");
			Log.logException(e);
		}
		// After an error, returns the ids read so far, possibly none, which gives zero roles.
		return Utils.integerListToIntArray(ids);
	}

	/**
	 * Builds the FROM and WHERE part for undeleted roles of the task's system and client, narrowed
	 * by explicit ids or by roleType.
	 */
	private static String getStatement(TaskParameters params) {
		String sql = "FROM um_role WHERE um_role.system = ?"
				+ " AND um_role.client = ? AND um_role.um_delete = 0 ";
		if (params.getStringArray("role").length > 0) {
			sql += "AND um_role.id IN (" + Utils.toQuotedString(params.getRoleIds()) + ") ";
		} else {
			// A missing roleType becomes "null", which falls to the default and adds no filter.
			switch (String.valueOf(params.getString("roleType"))) {
			case "S":
				sql += "AND um_role.type = 'S' ";
				break;
			case "C":
				sql += "AND um_role.type = 'C' ";
				break;
			// Keeps roles assigned to at least one undeleted user in the same system and client,
			// adding two more placeholders.
			case "A":
				sql += "AND id IN "
						+ "(SELECT role_id FROM um_user_role "
						+ "\tJOIN um_user AS u ON u.id = um_user_role.user_id AND u.um_delete = 0 "
						+ "\tWHERE "
						+ "\t\tum_user_role.system = ? AND"
						+ "\t\t\tum_user_role.client = ? AND "
						+ "\t\tum_user_role.um_delete = 0 AND "
						+ "\t    u.um_delete = 0 "
						+ "\t) ";
				break;
			default:
				// No additional statements for types
				break;
			}
		}

		return sql;
	}
}
