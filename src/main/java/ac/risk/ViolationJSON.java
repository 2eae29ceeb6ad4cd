package ac.risk;

import ac.analysis.AnalysisRole;
import ac.analysis.AuthorizationEntry;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The causes of a violation as JSON, as stored in sod_legacy_*.causes and read back by
 * CurrentWorkflows and RoleExtractor. Each role is {"r_id", "c_id", "assign"}, c_id 0 when the role
 * is held directly; assign is true as the roles are existing assignments.
 * <ul>
 * <li>crit_role, sod_role2: [[role, ...], ...], one array per role group;</li>
 * <li>crit_tcode: [{"role": [role, ...]}, ...], one object per critical tcode;</li>
 * <li>sod_func: [{"acts": [{"role": [role, ...]}, ...]}, ...], one object per functionality and one
 * act per activity.</li>
 * </ul>
 */
public class ViolationJSON {

	public static String createJSONCauses(final Violation violation) {
		final JSONArray causes = new JSONArray();
		switch (violation.risk.type) {
		case Risk.TYPE_Critical_Roles:
		case Risk.TYPE_SoD_Roles:
			for (final ViolatingRole[] vrs : violation.causesRole) {
				final JSONArray roles = new JSONArray();
				for (final ViolatingRole vr : vrs) {
					putRole(roles, vr.role, vr.composite);
				}
				causes.put(roles);
			}
			break;
		case Risk.TYPE_Critical_Tcodes:
			for (final ViolatingTcodeEntry vte : violation.causesTcode) {
				final JSONArray roles = new JSONArray();
				for (final AuthorizationEntry ae : vte.violatingEntry) {
					putRole(roles, ae.role, ae.fromComposite);
				}
				// One object per tcode, even when no entry adds a role.
				causes.put(new JSONObject().put("role", roles));
			}
			break;
		case Risk.TYPE_SoD_Functionalities:
			for (final ViolatingAuthorizationEntry[] vaes : violation.violatingAuthorizationEntries) {
				// The LinkedHashMap keeps activities in first-seen order, so acts follow the order
				// of the causes, with one act per distinct activity.
				final LinkedHashMap<Activity, JSONArray> acts = new LinkedHashMap<>();
				for (final ViolatingAuthorizationEntry vae : vaes) {
					putRole(acts.computeIfAbsent(vae.activity, a -> new JSONArray()),
							vae.violatingEntry.role, vae.violatingEntry.fromComposite);
				}
				final JSONArray actArray = new JSONArray();
				for (final JSONArray roles : acts.values()) {
					actArray.put(new JSONObject().put("role", roles));
				}
				causes.put(new JSONObject().put("acts", actArray));
			}
			break;
		// Other risk types store "[]".
		default:
			break;
		}
		return causes.toString();
	}

	/**
	 * Adds the role to roles unless it is there already (an entry can grant several authorizations).
	 */
	private static void putRole(final JSONArray roles, final AnalysisRole role, final AnalysisRole composite) {
		// Direct roles get c_id 0, matching the format in the class comment.
		final int c_id = (composite == null) ? 0 : composite.id;
		// Duplicates are judged on the r_id and c_id pair. The same role held through two
		// composites is listed twice. The scan is linear per insert.
		for (int i = 0; i < roles.length(); i++) {
			if (roles.getJSONObject(i).getInt("r_id") == role.id && roles.getJSONObject(i).getInt("c_id") == c_id) {
				return;
			}
		}
		roles.put(new JSONObject().put("r_id", role.id).put("c_id", c_id).put("assign", true));
	}
}
