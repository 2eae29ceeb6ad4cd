/*
 * Decides whether one user holds any of a risk's critical roles, either assigned directly or as a
 * child of an assigned composite role. loadAuth must run first, since it fills roleIds from the
 * sod_crit_role rows of this risk. checkViolations then matches every critical id against the
 * user's roles and wraps the matches in a Violation, or returns null when none match.
 */
package ac.risk;

import ac.analysis.AnalysisRole;
import ac.analysis.AnalysisUser;

import cn.DB;
import cn.Log;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class RiskCriticalRoles extends Risk {

	@Override
	public Violation checkViolations(AnalysisUser user) {
		return checkForViolations(this, user.roles);
	}

	/**
	 * Shared by all instances and cleared at the start of each check, so its contents only hold
	 * until the next call.
	 */
	private static final ArrayList<ViolatingRole> violatingRoles = new ArrayList<>();

	private static Violation checkForViolations(RiskCriticalRoles risk, AnalysisRole[] roles) {
		violatingRoles.clear();
		for (int roleid : risk.roleIds) {
			for (AnalysisRole assignedRole : roles) {
				if (roleid == assignedRole.id) {
					// A role that is assigned directly and also sits inside a composite yields two
					// entries. For example, critical id 7 with role 7 assigned and composite 9
					// holding 7 gives one direct and one indirect entry.
					violatingRoles.add(ViolatingRole.direct(assignedRole));
				}
				if (assignedRole.isComposite) {
					for (AnalysisRole roleIndirect : assignedRole.compositeChildren) {
						if (roleid == roleIndirect.id) {
							violatingRoles.add(ViolatingRole.indirect(roleIndirect, assignedRole));
						}
					}
				}
			}
		}
		

		return violatingRoles.size() > 0 ? Violation.create(risk, violatingRoles.toArray(ViolatingRole.EMPTYARRAY)) : null;
	}

	private int[] roleIds = null;

	protected RiskCriticalRoles() {
	}

	@Override
	public boolean loadAuth() {
		// get critical role ids of this risk
		ResultSet rs = DB.getData("SELECT role_id FROM sod_crit_role WHERE rule_id = " + id + ";");
		ArrayList<Integer> roleIds = new ArrayList<>();
		try {
			while (rs.next()) {
				roleIds.add(rs.getInt("role_id"));
			}
			rs.close();
		} catch (SQLException e) {
			Log.log("Failed while retrieving roles for critical roles risk #" + this.id);
			Log.logException(e);
		}

		// get data from array
		this.roleIds = new int[roleIds.size()];
		for (int i = 0; i < this.roleIds.length; i++) {
			this.roleIds[i] = roleIds.get(i);
		}
		
		// No rows, or a failed query, gives false, and getActiveReportRisks then drops the risk.
		return this.roleIds.length > 0;
	}

}
