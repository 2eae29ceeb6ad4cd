package ac.risk;

import ac.analysis.AnalysisUser;
import ac.analysis.AuthObject;

import cn.DB;
import cn.Log;
import cn.SapUser;
import cn.TaskParameters;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Base of the four risk kinds; getListFromIds picks the subclass from the rule_type column, and
 * loadAuth must run before checkViolations because the subclasses fill their definition there.
 */
public abstract class Risk {
	private final static Risk[] EMPTYARRAY = new Risk[0];
	public final static String TYPE_SoD_Functionalities = "sod_func";
	public final static String TYPE_Critical_Tcodes = "crit_tcode";
	public final static String TYPE_Critical_Roles = "crit_role";
	public final static String TYPE_SoD_Roles = "sod_role2";

	/* ----------- inner data ----------- */
	public int id;
	public int group_id;
	public String name;
	public String signature;
	public String system;
	public String client;
	public String mitigation;
	public String description;
	public String level;
	public int warning;
	public int text_response_id;
	public int approver_id;
	/**
	 * Stays null unless the risk was loaded with warning WARNING_WORKFLOW, so getMultiApprovers
	 * throws on any other risk.
	 */
	public int[] multi_approver = null;
	/**
	 * Read from approver_minimum for every loaded risk, whatever its warning level.
	 */
	public int approver_minimum = 0;

	public String type;
	public boolean active;
	public boolean isAutoWorkflow = false;
	
	public int workflow_frequency;
	
	public int count;
	public String origin;
	/* ---- WARNINGS ---- */
	/** There should be no warnings */
	public static final int WARNING_NONE = 0;
	/** Simple display */
	public static final int WARNING_DISPLAY = 1;
	/** Display with additional field to document decision of risk */
	public static final int WARNING_DOCUMENTATION = 2;
	/** Prevent saving any change to user with risk */
	public static final int WARNING_PREVENT = 3;
	/** Risk approval by workflow, uses multiple approvers */
	public static final int WARNING_WORKFLOW = 4;

	/* -------------------------- METHODS ------------------------- */
	public abstract Violation checkViolations(AnalysisUser au);

	/** If any error occured, it must be reported and false should be returned
	 * @return False if it could not load definition of risk */
	public abstract boolean loadAuth();

	public Group getGroup() {
		return Group.getById(this.group_id);
	}

	public String getMitigation() {
		return mitigation != null ? mitigation : "";
	}

	/** Returns approvers associated with this risk. If no approver is found, it returns an empty array.
	 * Ignores missing approvers (not found in database). */
	public Approver[] getMultiApprovers() {
		ArrayList<Approver> approvers = new ArrayList<>();
		// Throws NullPointerException when multi_approver was never filled, which is the case for
		// every warning level except WARNING_WORKFLOW.
		for (int approver_id : multi_approver) {
			Approver approver = Approver.getById(approver_id);
			if (approver != null) {
				approvers.add(approver);
			} else {
				Log.log("Risk.getMultiApprovers retrived NULL on id " + approver_id);
			}
		}
		return approvers.toArray(new Approver[0]);
	}

	@Override
	public String toString() {
		return id + ", " + name;
	}

	/* -------------------------- STATIC VALUES/METHODS ------------------------- */
	private static HashMap<String, ArrayList<Integer>> RISK_APPROVED_USERS = null;
	private static String RISK_APPROVED_SYSTEM = null;

	/** Approved users are loaded from DB on first call and cached. */
	public static boolean isUserApprovedForRisk(int risk_id, SapUser u) {
		// The cache holds the rows of one system and client and is filled again when a user of
		// another system or client is asked, or after disApproveForRisk. Rows added or removed in
		// the database by others afterwards are not seen.
		String systemClient = u.system + "/" + u.client;
		if (RISK_APPROVED_USERS == null || !systemClient.equals(RISK_APPROVED_SYSTEM)) {
			// Assigned before the query, so if the query fails the empty map stays and every later
			// call for this system and client returns false without trying the database again.
			RISK_APPROVED_USERS = new HashMap<>();
			RISK_APPROVED_SYSTEM = systemClient;
			try {
				PreparedStatement ps = DB.prepareStatement("SELECT risk_id, username FROM sod_approved_user "
						+ "WHERE `system` = ? AND `client` = ?;");
				ps.setString(1, u.system);
				ps.setString(2, u.client);
				ResultSet rs = ps.executeQuery();
				String db_username;
				int db_risk_id;
				while (rs.next()) {
					db_username = rs.getString(2);
					db_risk_id = rs.getInt(1);
					// One username can hold many risk ids; a duplicate row adds the id twice,
					// which does not change the answer.
					if (!RISK_APPROVED_USERS.containsKey(db_username)) {
						RISK_APPROVED_USERS.put(db_username, new ArrayList<Integer>());
					}
					RISK_APPROVED_USERS.get(db_username).add(db_risk_id);
				}
				rs.close();
				ps.close();
			} catch (SQLException e) {
				Log.log("RiskUtils failed at getting approved users.");
				Log.logException(e);
			}
		}
		if (RISK_APPROVED_USERS.containsKey(u.username)) {
			for (int db_risk_id : RISK_APPROVED_USERS.get(u.username)) {
				if (db_risk_id == risk_id) {
					return true;
				}
			}
		}
		return false;
	}

	/** Removes any approval associated with user and risk in database. */
	public static void disApproveForRisk(int risk_id, SapUser u) {
		try {
			// The approval cache of isUserApprovedForRisk is dropped, so the next call reads the
			// database again.
			PreparedStatement ps = DB.prepareStatement("DELETE FROM `sod_approved_user` WHERE risk_id = ? AND username = ? "
					+ "AND `system` = ? AND `client` = ?;");
			ps.setInt(1, risk_id);
			ps.setString(2, u.username);
			ps.setString(3, u.system);
			ps.setString(4, u.client);
			ps.executeUpdate();
			ps.close();
			RISK_APPROVED_USERS = null;
		} catch (SQLException e) {
			Log.log("Risk.disApproveForRisk failed for risk " + risk_id + ".");
			Log.logException(e);
		}
	}

	private static String placeholders(int count) {
		// Builds a bound parameter list, e.g. 3 gives "?,?,?". A count of 0 gives "", which
		// callers avoid because "IN ()" is not valid SQL.
		return String.join(",", Collections.nCopies(count, "?"));
	}

	/** Returns 5 length number (risk_id)
	 * @return - example: 00123 */
	public static String formatId(int risk_id) {
		// Zero-padded to at least five digits; larger ids keep all their digits, e.g. 123456 stays
		// "123456".
		return String.format("%05d", risk_id);
	}

	/** Returns all internal risk types. */
	public static String[] getTypes() {
		String[] riskTypes = { "crit_role", "crit_tcode", "sod_func", "sod_role2" };
		return riskTypes;
	}

	/** Converts internal risk type naming to display names. */
	public static String riskTypeLookUp(String risk_type) {

		switch (risk_type) {
		case "crit_role":
			return "Critical Roles";
		case "sod_role2":
			return "SoD role";
		case "crit_tcode":
			return "Critical T-code";
		case "sod_func":
			return "SoD functionalities";
		}

		return "Unknown";
	}

	private static final HashMap<Integer, Risk> LoadedRisks = new HashMap<>();

	/** Loads main data of the risk from DB, cached per id. */
	public static Risk getById(int risk_id) {
		if (!LoadedRisks.containsKey(risk_id)) {
			// Puts null first so an id that cannot be loaded is remembered as absent and the
			// database is not asked for it again. getListFromIds overwrites this entry when it
			// finds the row.
			LoadedRisks.put(risk_id, null);
			// get risk from DB
			Risk[] risks = getListFromIds(new int[] { risk_id });
			if (risks != null) {
				if (risks.length > 0) {
					if (risks[0] != null) {
						LoadedRisks.put(risk_id, risks[0]);
					}
				} else {
					Log.log("ac.risk.Risk getById(" + risk_id + ") is returning empty array!");
				}
			} else {
				Log.log("ac.risk.Risk getById(" + risk_id + ") is returning NULL!");
			}
		}
		return LoadedRisks.get(risk_id);
	}

	/** Signatures should be valid, otherwise returned array will be empty.
	 * @see #getListFromIds(int[]) */
	public static Risk[] getListFromSignatures(String[] signatures, String system, String client) {
		// An empty list is replaced by one empty string so the IN clause still has a placeholder;
		// the query then matches only a blank signature and normally returns no ids.
		String[] values = signatures.length > 0 ? signatures : new String[] { "" };
		ArrayList<Integer> ids = new ArrayList<>();
		try {
			PreparedStatement ps = DB.prepareStatement(
					"SELECT id FROM sod_rule WHERE `system` = ? AND `client` = ?"
							+ " AND `signature` IN (" + placeholders(values.length) + ");");
			ps.setString(1, system);
			ps.setString(2, client);
			for (int i = 0; i < values.length; i++) {
				// Signature parameters start at index 3 because system and client take 1 and 2.
				ps.setString(3 + i, values[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ids.add(rs.getInt(1));
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			Log.log("ac.risk.Risk getListFromSignatures failed! Error code: " + e.getErrorCode());
			Log.logException(e);
		}
		return getListFromIds(ids.stream().mapToInt(q -> q).toArray());
	}

	public static Risk[] getListFromIds(int[] ids) {
		if (ids.length > 0) {
			// The ids are joined into the SQL text instead of being bound; this is possible only
			// because they are ints. For example {4, 9} gives "4,9".
			String myIds = Arrays.stream(ids).mapToObj(String::valueOf).reduce((a, b) -> a.concat(",").concat(b)).get();
			try {
				ResultSet rs = DB.getData("SELECT sod_rule.* FROM sod_rule WHERE id IN (" + myIds + ") ORDER BY id;");

				ArrayList<Risk> risks = new ArrayList<>();
				while (rs.next()) {
					// create risk of the matching type and fill it with data
					String type = rs.getString("rule_type");
					int risk_id = rs.getInt("id");
					Risk risk;
					// A row whose type is not one of the four constants is logged and skipped, so
					// the result can be shorter than ids.
					switch (type) {
					case Risk.TYPE_SoD_Functionalities:
						risk = new RiskSoDFunctionalities();
						break;
					case Risk.TYPE_SoD_Roles:
						risk = new RiskSoDRoles();
						break;
					case Risk.TYPE_Critical_Tcodes:
						risk = new RiskCriticalTcodes();
						break;
					case Risk.TYPE_Critical_Roles:
						risk = new RiskCriticalRoles();
						break;
					default:
						risk = null;
						Log.log("ac.risk.Risk getById(" + risk_id + ") failed! Risk type (" + type + ") was not recoqnized.");
						break;
					}
					if (risk == null) {
						Log.log("ac.risk.Risk getListByIds failed on id " + risk_id + " is returning NULL!");
						continue;
					}
					risk.id = risk_id;
					risk.name = rs.getString("name");
					risk.signature = rs.getString("signature");
					risk.system = rs.getString("system");
					risk.client = rs.getString("client");
					risk.group_id = rs.getInt("group_id");
					risk.type = type;
					risk.mitigation = rs.getString("mitigation");
					risk.description = rs.getString("description");
					risk.level = rs.getString("risk_level");
					risk.warning = rs.getInt("warning_id");
					risk.text_response_id = rs.getInt("text_response_id");
					risk.approver_id = rs.getInt("approver_id");
					risk.origin = rs.getString("origin");
					// Any status other than "Active" (case ignored) counts as inactive; a null
					// status throws NullPointerException.
					risk.active = rs.getString("status").equalsIgnoreCase("Active");
					risk.isAutoWorkflow = rs.getBoolean("workflow_autostart");
					risk.workflow_frequency = rs.getInt("workflow_frequency");
					risk.approver_minimum = rs.getInt("approver_minimum");

					// get multiple approvers
					if (risk.warning == Risk.WARNING_WORKFLOW) {
						ArrayList<Integer> approvers = new ArrayList<>();
						// This is one shared static statement, so two calls running at the same
						// time would interfere with each other's parameter and result set.
						PS_MULTIAPPROVER_IDS.setInt(1, risk_id);
						ResultSet app_rs = PS_MULTIAPPROVER_IDS.executeQuery();
						while (app_rs.next()) {
							approvers.add(app_rs.getInt(1));
						}
						app_rs.close();
						risk.multi_approver = approvers.stream().mapToInt(q->q).toArray();
					}

					// Every load refreshes the getById cache, so an instance from an earlier call
					// can be replaced by a newer one.
					LoadedRisks.put(risk_id, risk);
					risks.add(risk);
				}

				rs.close();
				// Returns in id order because of ORDER BY. On SQLException any risks already read
				// are dropped and an empty array is returned.
				return risks.toArray(EMPTYARRAY);
			} catch (SQLException e) {
				Log.log("ac.risk.Risk getListByIds failed! Error code: " + e.getErrorCode());
				Log.logException(e);
			}
		}
		return new Risk[0];
	}

	/**
	 * Prepared when the class is initialised and never closed; getListFromIds reuses it for every
	 * workflow risk.
	 */
	private final static PreparedStatement PS_MULTIAPPROVER_IDS = DB.prepareStatement("SELECT approver_id FROM sod_risk_approver WHERE risk_id = ?;");

	/** Get main data about risks from database.
	 * Specific data are loaded via {@link Risk#loadAuth()} method. */
	public static final Risk[] getActiveReportRisks(TaskParameters params) {

		// get rules loaded from DB
		Log.log("Loading S_Objects and fields.");
		// Objects and fields are loaded before the risks, because a subclass loadAuth may look
		// them up.
		AuthObject.loadS_OBJECTS(params.system, params.client);
		AuthObject.loadS_FIELDS(params.system, params.client);
		Risk[] loadedRisks = getRisksFromSettings(params);
		Log.log("Loading risk definitions for " + loadedRisks.length + " risks.");
		ArrayList<Risk> activeRisks = new ArrayList<>();
		for (Risk risk : loadedRisks) {
			// A risk whose loadAuth returns false (no definition, or a load error) is logged and
			// left out of the result.
			boolean hasDefinition = risk.loadAuth();
			if (hasDefinition) {
				activeRisks.add(risk);
			} else {
				Log.log("No definition for risk " + risk.id + " " + risk.name + " " + risk.type + " though it is suppossed to be 'Active'.");
			}
		}
		Log.log("Loaded " + activeRisks.size() + " active risks.");
		return activeRisks.toArray(new Risk[0]);
	}

	/** Risks are selected by signatures if supplied, otherwise active risks are filtered by the task parameters.
	 * @return - risks loaded with data from DB, if any */
	private static final Risk[] getRisksFromSettings(TaskParameters params) {
		// ids of risks selected by TaskParameters
		ArrayList<Integer> retrieved_ids = new ArrayList<>();

		// When signatures are given, every other filter below is ignored, and so is the status,
		// because getListFromSignatures does not check it.
		String[] risk_signatures = params.getStringArray("rule");
		// if signatures are supplied
		if (risk_signatures.length > 0) {
			Log.log("Loading risk signatures " + String.join(", ", risk_signatures) + ".");
			return getListFromSignatures(risk_signatures, params.system, params.client);
		} else {
			Log.log("Loading risk.");
			ArrayList<String> values = new ArrayList<>();
			String sql = "SELECT DISTINCT(id) AS `id` FROM sod_rule \n" + "WHERE `system` = ? AND `client` = ? "
					+ "AND `status` = 'Active' \n";
			values.add(params.system);
			values.add(params.client);
			// get selected rule types
			ArrayList<String> ruleTypes = new ArrayList<>();
			// The type names are quoted into the SQL text instead of bound; this works only
			// because they are fixed constants. If no type is selected, no type filter is added
			// and all types pass.
			if (params.getBoolean("crit_role")) {
				ruleTypes.add("'crit_role'");
			}
			if (params.getBoolean("sod_role2")) {
				ruleTypes.add("'" + Risk.TYPE_SoD_Roles + "'");
			}
			if (params.getBoolean("crit_tcode")) {
				ruleTypes.add("'" + Risk.TYPE_Critical_Tcodes + "'");
			}
			if (params.getBoolean("sod_func")) {
				ruleTypes.add("'" + Risk.TYPE_SoD_Functionalities + "'");
			}
			if (ruleTypes.size() > 0) {
				sql += " AND `rule_type` IN (" + String.join(",", ruleTypes.toArray(Utils.EMPTYSTRINGARRAY)) + ")\n";
			}

			String[] group_ids = params.getStringArray("risk_groups");
			if (group_ids.length > 0) {
				sql += " AND `group_id` IN (" + placeholders(group_ids.length) + ")\n";
				values.addAll(Arrays.asList(group_ids));
			}

			String[] risklevels = params.getStringArray("risklevels");
			if (risklevels.length > 0) {
				sql += " AND `risk_level` IN (" + placeholders(risklevels.length) + ")\n";
				values.addAll(Arrays.asList(risklevels));
			}

			String[] text_response_ids = params.getStringArray("messages");
			if (text_response_ids.length > 0) {
				sql += " AND `text_response_id` IN (" + placeholders(text_response_ids.length) + ")\n";
				values.addAll(Arrays.asList(text_response_ids));
			}

			String[] warning_ids = params.getStringArray("systemreaction");
			if (warning_ids.length > 0) {
				sql += " AND `warning_id` IN (" + placeholders(warning_ids.length) + ")\n";
				values.addAll(Arrays.asList(warning_ids));
			}

			String[] approvers = params.getStringArray("approvers");
			if (approvers.length > 0) {
				// The approver list is bound twice, once for the approver_id column and once for
				// the sod_risk_approver subquery, so values gets both copies in the same order as
				// the placeholders.
				sql += " AND (`approver_id` IN (" + placeholders(approvers.length) + ") OR ";
				sql += " `id` IN (SELECT risk_id FROM sod_risk_approver WHERE approver_id IN (" + placeholders(approvers.length) + "))";
				sql += ")\n";
				values.addAll(Arrays.asList(approvers));
				values.addAll(Arrays.asList(approvers));
			}
			// A space is not needed before ORDER BY because each added clause ends with a newline.
			sql += "ORDER BY `id`;";
			Log.log("Retrieving risk via statement: " + sql);
			// get risks from DB via filtered
			try {
				PreparedStatement ps = DB.prepareStatement(sql);
				// Every value is bound as a string, including group, warning and approver ids; the
				// database has to convert them for numeric columns.
				for (int i = 0; i < values.size(); i++) {
					ps.setString(i + 1, values.get(i));
				}
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					retrieved_ids.add(rs.getInt(1));
				}
				rs.close();
				ps.close();
			} catch (SQLException e) {
				Log.log("ac.report.tools.Report failed to get users from DB.");
				Log.logException(e);
			}
		}
		int[] ids = new int[retrieved_ids.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = retrieved_ids.get(i);
		}
		return Risk.getListFromIds(ids);
	}

	// -------------------- DEBUG -----------------------

	public static long getTimeSpentMakingBags() {
		return TimeUnit.NANOSECONDS.toMillis(AuthorizationBag.timeSpentMakingBags);
	}

}
