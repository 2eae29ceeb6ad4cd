/*
 * Detects a separation-of-duties conflict defined only by roles. The risk holds ordered groups of
 * role ids, and a user violates it when every group has at least one role the user holds. A role
 * counts when it is assigned directly or is a child of an assigned composite role. loadAuth builds
 * the groups from the database and must run before checkViolations. Matches are collected into a
 * static list shared by all instances, which createSoDRoles2 copies into arrays.
 */
package ac.risk;

import ac.analysis.AnalysisRole;
import ac.analysis.AnalysisUser;

import cn.DB;
import cn.Log;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class RiskSoDRoles extends Risk {

	@Override
	public Violation checkViolations(final AnalysisUser user) {
		return RiskSoDRoles.checkForViolations(this, user.roles);
	}

	/**
	 * One list per group matched so far; position i holds the matches for group i of roleIds.
	 */
	private static final ArrayList<ArrayList<ViolatingRole>> violatingRoles = new ArrayList<>();

	/**
	 * Returns null as soon as a group has no match. Example: groups [[10, 11], [20]] and a user
	 * with role 11 directly plus composite C containing 20 give [[direct 11], [indirect 20 via
	 * C]]. Without role 20, after the second group violatingRoles has size 1 while list is 2, so
	 * the method returns null.
	 */
	private static Violation checkForViolations(final RiskSoDRoles risk, final AnalysisRole[] roles) {
		RiskSoDRoles.violatingRoles.clear();
		int list = 0;
		for (final ArrayList<Integer> roleIds : risk.roleIds) {
			// Creates a group's result list only on its first match, which keeps positions aligned
			// with group indexes.
			boolean needEntry = true;
			for (final int roleId : roleIds) {
				for (final AnalysisRole assignedRole : roles) {
					if (roleId == assignedRole.id) {
						if (needEntry) {
							RiskSoDRoles.violatingRoles.add(new ArrayList<>());
							needEntry = false;
						}
						RiskSoDRoles.violatingRoles.get(list).add(ViolatingRole.direct(assignedRole));
					} else if (assignedRole.isComposite) {
						for (final AnalysisRole roleIndirect : assignedRole.compositeChildren) {
							if (roleId == roleIndirect.id) {
								if (needEntry) {
									RiskSoDRoles.violatingRoles.add(new ArrayList<>());
									needEntry = false;
								}
								RiskSoDRoles.violatingRoles.get(list).add(ViolatingRole.indirect(roleIndirect, assignedRole));
							}
						}
					}
				}
			}
			++list;
			if (RiskSoDRoles.violatingRoles.size() < list) {
				return null;
			}
		}
		if (RiskSoDRoles.violatingRoles.size() >= risk.roleIds.size()) {
			return Violation.createSoDRoles2(risk, RiskSoDRoles.violatingRoles);
		}
		return null;
	}

	/**
	 * Groups of role ids in ascending list order; filled by loadAuth.
	 */
	private ArrayList<ArrayList<Integer>> roleIds = new ArrayList<>();

	protected RiskSoDRoles() {
		super();
	}

	@Override
	public boolean loadAuth() {
		// Ordering by list makes the rows of one group adjacent, which the grouping loop below
		// relies on.
		final ResultSet rs = DB.getData("SELECT role_id, `list` FROM sod_role WHERE rule_id = " + id + " ORDER BY list;");
		int currentList = -1;
		try {
			while (rs.next()) {
				final int list = rs.getInt("list");
				if (list != currentList) {
					currentList = list;
					roleIds.add(new ArrayList<>());
				}
				// add to the group opened last, list numbers need not be contiguous from 0
				roleIds.get(roleIds.size() - 1).add(rs.getInt("role_id"));
			}
			rs.close();
		} catch (final SQLException e) {
			Log.log("Failed while retrieving roles for critical roles risk #" + id);
			Log.logException(e);
		}
		// On a SQL error the groups read so far are kept; true means at least one group was
		// loaded.
		return roleIds.size() > 0;
	}

}
