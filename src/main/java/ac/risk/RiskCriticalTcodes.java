/*
 * Decides whether a user's roles grant any of a risk's critical transaction codes through S_TCODE
 * authorization entries. loadAuth resolves the S_TCODE object id and its first field once for the
 * class, then turns this risk's tcode rows into Authorization values. checkViolations compares
 * each of those with every S_TCODE authorization of the user's single roles and composite
 * children, and groups the matches per critical tcode into a Violation, or returns null if there
 * are none. getActiveCritTcodes separately lists the tcodes of all active critical-tcode risks of
 * one system and client.
 */
package ac.risk;

import ac.analysis.AnalysisRole;
import ac.analysis.AnalysisUser;
import ac.analysis.AuthObject;
import ac.analysis.Authorization;
import ac.analysis.AuthorizationEntry;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class RiskCriticalTcodes extends Risk {

	@Override
	public Violation checkViolations(AnalysisUser user) {
		return checkForViolations(this, user.roles);
	}

	/**
	 * These static lists are shared by every instance. violationCauses is reset per call, and the
	 * two temporary lists are reset after each critical tcode that matched.
	 */
	private static final ArrayList<ViolatingTcodeEntry> violationCauses = new ArrayList<>(); 
	private static final ArrayList<AuthorizationEntry> tmpAuthEntries   = new ArrayList<>();
	private static final ArrayList<Authorization> tmpViolatingAuthorizations   = new ArrayList<>();
	private Authorization[] tcodeAuths;

	private static Violation checkForViolations(RiskCriticalTcodes risk, AnalysisRole[] roles) {
		violationCauses.clear();
		// for every granted authorization
		for (Authorization riskAuth : risk.tcodeAuths) {
			// for every role
			for (AnalysisRole role : roles) {
				// if composite role
				if (role.isComposite) {
					// loop composite children's authorization entries
					for (AnalysisRole child : role.compositeChildren) {
						for (AuthorizationEntry ae : child.authorizationEntries) {
							if (ae.authObject_id == S_TCODE_ID) {
								for (Authorization roleAuth : ae.authorizations) {
									if (AuthObject.isS_Field(roleAuth.field_id)) {
										if (Authorization.isGranted(roleAuth, riskAuth)) {
											// The entry object belongs to the role, so the
											// composite recorded here is overwritten by a later
											// match through another composite, or reset to null
											// when the entry matches through a single role.
											ae.fromComposite = role;
											tmpAuthEntries.add(ae);
											tmpViolatingAuthorizations.add(roleAuth);
										}
									}
								}
							}
						}
					}
				} else { // if single role
					// for every authorization entry
					for (AuthorizationEntry ae : role.authorizationEntries) {
						if (ae.authObject_id == S_TCODE_ID) {
							// for every (S_TCODE) authorization
							for (Authorization roleAuth : ae.authorizations) {
								if (AuthObject.isS_Field(roleAuth.field_id) && Authorization.isGranted(roleAuth, riskAuth)) {
									ae.fromComposite = null;
									tmpAuthEntries.add(ae);
									tmpViolatingAuthorizations.add(roleAuth);
								}
							}
						}
					}
				}
			}
			
			// Matches are grouped per critical tcode. If tcode A is granted by two roles and tcode
			// B by none, one ViolatingTcodeEntry is built for A holding two entries, and none for
			// B.
			if (tmpAuthEntries.size() > 0) {
				violationCauses.add(new ViolatingTcodeEntry(riskAuth, tmpAuthEntries.toArray(AuthorizationEntry.EMPTYARRAY), tmpViolatingAuthorizations.toArray(Authorization.EMPTYARRAY)));
				
				//prepare next
				tmpAuthEntries.clear();
				tmpViolatingAuthorizations.clear();
			}
		}

		return (violationCauses.size() > 0 ? Violation.createCriticalTcode(risk, violationCauses.toArray(ViolatingTcodeEntry.EMPTYARRAY)) : null); 
	}

	protected RiskCriticalTcodes() {
	}

	// -----------------------------------------------------------------------------------------------------------
	// attributes for checking
	private final static PreparedStatement PS_TCODES = DB.prepareStatement("SELECT tcode FROM "
			+ "sod_crit_tcode AS ct JOIN um_tcode AS t ON ct.tcode_id = t.id AND t.um_delete = 0 WHERE rule_id = ?;");
	/**
	 * Resolved only while still not positive, so the ids found for the first risk loaded are kept
	 * for every later risk of the run.
	 */
	private static int S_TCODE_ID = -1;
	private static int TCD_ID = -1;

	@Override
	public boolean loadAuth() {
		// get ids from database if not obtained already
		if (RiskCriticalTcodes.S_TCODE_ID <= 0) {
			// get S_TCODE object and its first field
			RiskCriticalTcodes.S_TCODE_ID = AuthObject.getIdFromName("S_TCODE", system, client);
			RiskCriticalTcodes.TCD_ID = AuthObject.getFieldIdByObjectNumber(RiskCriticalTcodes.S_TCODE_ID, 1);
		}
		// build saved Authorizations
		ArrayList<Authorization> authorizations = new ArrayList<>();

		try {
			// The statement is shared by all instances, so the risk id parameter is set again on
			// each call before executing.
			PS_TCODES.setInt(1, this.id);
			ResultSet rs = PS_TCODES.executeQuery();
			while (rs.next()) {
				// Each row becomes an authorization on the S_TCODE object's first field, with the
				// tcode as its value.
				authorizations.add(Authorization.create(S_TCODE_ID, TCD_ID, rs.getString("tcode"), null));
			}
			rs.close();
		} catch (SQLException e) {
			Log.log("Failed while retrieving tcodes for critical tcodes risk #" + this.id);
			Log.logException(e);
		}

		// An empty list, including after a failed query, returns false and the risk is left out of
		// the report.
		tcodeAuths = authorizations.toArray(Authorization.EMPTYARRAY);
		// return success/fail
		return tcodeAuths.length > 0;
	}

	public static String[] getActiveCritTcodes(String system, String client) {
		ArrayList<String> tcodes = new ArrayList<>();
		try {
			// No DISTINCT is used, so a tcode appears once for each active critical-tcode rule
			// that lists it.
			PreparedStatement ps = DB.prepareStatement("SELECT um_tcode.tcode AS tcode FROM um_tcode "
					+ "INNER JOIN sod_crit_tcode ON sod_crit_tcode.tcode_id = um_tcode.id "
					+ "INNER JOIN sod_rule ON sod_rule.id = sod_crit_tcode.rule_id "
					+ "WHERE um_tcode.system = ? AND um_tcode.client = ? AND \tum_tcode.um_delete = 0 AND status = 'Active' "
					+ "AND rule_type = 'crit_tcode';");
			ps.setString(1, system);
			ps.setString(2, client);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				tcodes.add(rs.getString(1));
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			Log.log("Failed while retrieving active critical tcodes.");
			Log.logException(e);
		}
		return tcodes.toArray(new String[0]);
	}

}
