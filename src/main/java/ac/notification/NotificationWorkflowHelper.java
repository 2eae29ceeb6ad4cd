/*
 * Has two roles. Instances hold one workflow's violation context: they load and cache its
 * violations and derive the affected users and roles from them. Static methods work out the email
 * recipients. `getMailsAddresses` gathers user, approver, substitute and admin addresses from the
 * workflow. It routes each group to to or cc according to the status and the matching settings
 * flag. It then removes cc entries already in to, drops invalid addresses, and returns a map keyed
 * "to" and "cc". `PS_saveSchedule` is shared with `NotificationTaskHandler`.
 */
package ac.notification;

import ac.Workflow;

import cn.DB;
import cn.Email;
import cn.Log;
import cn.SapUser;
import cn.Utils;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used for specifying what emails must be sent to which Receivers, according to the settings and Workflow Status
 */
class NotificationWorkflowHelper {

	/**
	 * Bound and run by `NotificationTaskHandler.scheduleWorkflowNotification`.
	 */
	static PreparedStatement PS_saveSchedule = DB
			.prepareStatement("INSERT INTO sod_legacy_notification_que (`handle`, `admin`, `system`, `client`) VALUES (?, ?, ?, ?);");

	private Integer violation_id;
	private String system;
	private String client;
	private String handle;
	private boolean isLegacy;
	private ArrayList<NotificationViolation> violations;

	public NotificationWorkflowHelper(Integer violation_id, Boolean isLegacy, String system, String client, String handle) {
		this.violation_id = violation_id;
		this.isLegacy = isLegacy;
		this.system = system;
		this.client = client;
		this.handle = handle;
		// Null means the violations are not loaded yet.
		this.violations = null;
	}

	public String getSystem() {
		return this.system;
	}

	public String getClient() {
		return this.client;
	}

	/**
	 * A loaded empty list is not null, so it is returned from the cache and not queried again.
	 */
	public ArrayList<NotificationViolation> loadViolations() {
		if (this.violations != null) {
			Log.log("already Set");
			return this.violations;
		}
		this.violations = NotificationViolation.getViolations(this.violation_id, this.handle, this.isLegacy, this.system, this.client);
		return this.violations;

	}

	/**
	 * Keeps the first user for each username and ignores system and client: [(ann,P,1),(ann,Q,2)]
	 * gives [(ann,P,1)]. The kept entries are new `SapUser` objects built from the same three
	 * values.
	 */
	private static ArrayList<SapUser> uniqifyList(List<SapUser> list) {
		Set<String> uniqueUsernames = new HashSet<>();
		ArrayList<SapUser> uniqifiedList = new ArrayList<SapUser>();

		for (SapUser sapUser : list) {
			String username = sapUser.username;
			if (uniqueUsernames.add(username)) {
				uniqifiedList.add(new SapUser(username, sapUser.system, sapUser.client));
			}
		}
		return uniqifiedList;
	}

	/**
	 * Reads the cached field without loading it, so loadViolations or getAffectedUsers must run
	 * first or null is passed on.
	 */
	public HashMap<String, ArrayList<Role_Tuple>> getAffectedRoles() {
		return RoleExtractor.getAffectedRoles(this.violations, this.isLegacy);
	}


	/**
	 * `loadViolations` runs first; both loaders return a list, so the loop never sees null.
	 */
	public ArrayList<SapUser> getAffectedUsers() {
		ArrayList<SapUser> users = new ArrayList<SapUser>();
		this.loadViolations();
		for (NotificationViolation v : this.violations) {
			users.add(v.getUser());
		}
		users = uniqifyList(users);
		return users;
	}

	/**
	 * Depends only on whether `violation_id` is set, not on the `isLegacy` flag passed to the
	 * constructor.
	 */
	public boolean isLegacy() {
		if (this.violation_id == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Expects an array of objects, each holding an "approvers" array. A "substitute" value that is
	 * present and is not JSON null (which prints as "null") is treated as a username in the given
	 * system and client. A parsing error ends the scan, and the addresses found so far are
	 * returned.
	 */
	public static ArrayList<String> getApproverSubstituteEmails(JSONArray jsonArray, String system, String client) {
		Log.log("ac.notification.NotificationWorkflowHelper retrieving substitute email");
		ArrayList<String> emails = new ArrayList<String>();
		java.util.Set<String> usedValues = new java.util.HashSet<String>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject approver = jsonArray.getJSONObject(i);
				JSONArray detail = approver.getJSONArray("approvers");
				for (int j = 0; j < detail.length(); j++) {
					JSONObject substitute = detail.getJSONObject(j);
					if (substitute.has("substitute")) {
						String substituteValue = substitute.get("substitute").toString();
						if (null != substituteValue && !"null".equals(substituteValue)) {
							// A substitute named for several approvers is added once.
							if (!usedValues.contains(substituteValue)) {
								usedValues.add(substituteValue);
								emails.add(new SapUser(substituteValue, system, client).getEmail());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.log("ac.notification.NotificationWorkflowHelper Error while getting substitute from cause");
			Log.logException(e);
		}
		return emails;
	}

	/**
	 * Keys are `approverText`. When two approvers share a key, the one read last replaces the
	 * earlier one.
	 */
	public static HashMap<String, JSONObject> approverExtractor(JSONArray array) {
		JSONArray details = new JSONArray(array);
		HashMap<String, JSONObject> approversMap = new HashMap<>();
		for (int i = 0; i < details.length(); i++) {
			JSONObject detail = details.getJSONObject(i);
			JSONArray approversArray = detail.getJSONArray("approvers");
			for (int j = 0; j < approversArray.length(); j++) {
				JSONObject approver = approversArray.getJSONObject(j);
				String approverText = approver.getString("approverText");
				approversMap.put(approverText, approver);
			}
		}
		return approversMap;
	}

	/**
	 * Only the first entry is checked for emptiness; a list like ["a", ""] passes.
	 */
	private static boolean checkEmailArray(ArrayList<String> myArray) {
		if (myArray != null && !myArray.isEmpty() && !myArray.get(0).isEmpty()) {
			return true;
		} else {
			Log.log("not a useable Email Array: " + myArray);
			return false;
		}
	}

	/**
	 * Appends `listB` to `listA` in place; if either list is null, `listA` stays unchanged.
	 */
	private static void mergeArrayLists(ArrayList<String> listA, ArrayList<String> listB) {
		if (listA != null && listB != null) {
			Log.log("merging: " + listA + listB);
			listA.addAll(listB);
		}
	}

	public static HashMap<String, ArrayList<String>> getMailsAddresses(Workflow workflow,
			NotificationSettings settings) {

		ArrayList<String> to = new ArrayList<String>();
		ArrayList<String> cc = new ArrayList<String>();

		ArrayList<String> users = new ArrayList<>(Arrays.asList(workflow.getMailAddrUsers()));
		ArrayList<String> approvers = new ArrayList<>(Arrays.asList(workflow.getMailAddrApprovers()));
		ArrayList<String> substitutes = NotificationWorkflowHelper.getApproverSubstituteEmails(workflow.getApprovalDetails(),
				workflow.getAdmin().system, workflow.getAdmin().client);
		ArrayList<String> admins = new ArrayList<>(Arrays.asList(workflow.getAddrAdmins()));

		// For pending and cancelled, approvers go to to and the others go to cc. For approved and
		// rejected, users go to to and the others go to cc. Substitutes follow the approver flag,
		// and an unknown status leaves both lists empty.
		switch (workflow.getStatus()) {
			case "pending":
			Log.log("AC/Notification/TaskHandler case pending");
			if (settings.mailRequestUser() && checkEmailArray(users)) {
				mergeArrayLists(cc, users);
			}
			if (settings.mailRequestApprover() && checkEmailArray(approvers)) {
				mergeArrayLists(to, approvers);
			}
			if (settings.mailRequestApprover() && checkEmailArray(substitutes)) {
				mergeArrayLists(cc, substitutes);
			}
			if (settings.mailRequestAdmin() && checkEmailArray(admins)) {
				mergeArrayLists(cc, admins);
			}
			break;

			case "cancelled":
			Log.log("AC/Notification/TaskHandler case cancel");
			if (settings.mailRequestUser() && checkEmailArray(users)) {
				mergeArrayLists(cc, users);
			}
			if (settings.mailRequestApprover() && checkEmailArray(approvers)) {
				mergeArrayLists(to, approvers);
			}
			if (settings.mailRequestApprover() && checkEmailArray(substitutes)) {
				mergeArrayLists(cc, substitutes);
			}
			if (settings.mailRequestAdmin() && checkEmailArray(admins)) {
				mergeArrayLists(cc, admins);
			}
			break;

			case "approved":
			Log.log("AC/Notification/TaskHandler case approved");
			if (settings.mailApprovedUser() && checkEmailArray(users)) {
				mergeArrayLists(to, users);
			}
			if (settings.mailApprovedApprover() && checkEmailArray(approvers)) {
				mergeArrayLists(cc, approvers);
			}
			if (settings.mailApprovedApprover() && checkEmailArray(substitutes)) {
				mergeArrayLists(cc, substitutes);
			}
			if (settings.mailApprovedAdmin() && checkEmailArray(admins)) {
				mergeArrayLists(cc, admins);
			}
			break;

			case "rejected":
			Log.log("AC/Notification/TaskHandler case rejected");
			if (settings.mailRejectedUser() && checkEmailArray(users)) {
				mergeArrayLists(to, users);
			}
			if (settings.mailRejectedApprover() && checkEmailArray(approvers)) {
				mergeArrayLists(cc, approvers);
			}
			if (settings.mailRejectedApprover() && checkEmailArray(substitutes)) {
				mergeArrayLists(cc, substitutes);
			}
			if (settings.mailRejectedAdmin() && checkEmailArray(admins)) {
				mergeArrayLists(cc, admins);
			}
			break;
			default:
			Log.log("Workflow does not have valid status! " + workflow.getStatus());
			break;
		}
		ArrayList<String> uniqueListTo = new ArrayList<>();
		ArrayList<String> uniqueListCC = new ArrayList<>();
		HashMap<String, ArrayList<String>> returnVal = new HashMap<String, ArrayList<String>>();
		// Ensures an address gets the mail only once: to [a] and cc [a, b] leave cc [b]. This runs
		// before the validity filter.
		cc.removeAll(to);
		for (String email : to) {
			if (Email.isValidEmail(email)) {
				uniqueListTo.add(email);
			}
		}
		for (String email : cc) {
			if (Email.isValidEmail(email)) {
				uniqueListCC.add(email);
			}
		}
		Utils.uniquefyArrayList(uniqueListTo);
		Utils.uniquefyArrayList(uniqueListCC);
		returnVal.put("to", uniqueListTo);
		returnVal.put("cc", uniqueListCC);
		return returnVal;
	}
}
