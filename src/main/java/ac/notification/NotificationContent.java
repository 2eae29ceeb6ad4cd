package ac.notification;

import ac.Workflow;
import ac.report.RiskOutputHelper;
import ac.risk.Approver;
import ac.risk.Risk;

import cn.DB;
import cn.EmailContent;
import cn.Log;
import cn.SapUser;
import cn.Translator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for Generating Email's based on current state of workflow
 */
class NotificationContent {
	private final static String breakString = "<br>";
	private final static String boldStart = "<b>";
	private final static String boldEnd = "</b>";
	
	private final static String trStart = "<tr>";
	private final static String trEnd = "</tr>";
	private final static String tableEnd = "</table>";
	private final static String italics = "font-style: italic;";
	/**
	 * Returns every approval row for a handle, newest first; the left join keeps rows with no
	 * matching approver, whose approver column is then null.
	 */
	private final static PreparedStatement PS_getApproved = DB.prepareStatement(
		// left join to get approver for the substitute
		"SELECT sod_workflow_approval.user, comment, sod_approvers.approver, sod_workflow_approval.system, sod_workflow_approval.client "
		+ "FROM sod_workflow_approval "
		+ "LEFT JOIN sod_approvers ON sod_approvers.user = sod_workflow_approval.user AND sod_approvers.system = sod_workflow_approval.system "
		+ "AND sod_approvers.client = sod_workflow_approval.client "
		+ "WHERE handle=? "
		+ "ORDER BY timestamp DESC");
	
	/**
	 * LIMIT 1 means only one cancellation row is shown even if several exist.
	 */
	private final static PreparedStatement PS_getCancelled = DB.prepareStatement(
		"SELECT user, comment, `system`, client FROM sod_workflow_approval WHERE handle = ? AND action = 'cancelled' ORDER BY action DESC LIMIT 1");

	/**
	 * Same left join as PS_getApproved, but limited to a single 'rejected' row, so only one
	 * rejecter appears in the mail.
	 */
	private final static PreparedStatement PS_getRejected = DB.prepareStatement(
		// Fetches the approver of a substitute based on user
		"SELECT sod_workflow_approval.user, comment, sod_approvers.approver, sod_workflow_approval.system, sod_workflow_approval.client "
        + "FROM sod_workflow_approval "
		+ "LEFT JOIN sod_approvers ON sod_approvers.user = sod_workflow_approval.user AND sod_approvers.system = sod_workflow_approval.system "
		+ "AND sod_approvers.client = sod_workflow_approval.client "
		+ "WHERE handle = ? AND action = 'rejected' ORDER BY action DESC LIMIT 1");

	/**
	 * POST: All requested info stored in Email content String
	 * @param workflow      workflow to be used
	 * @param translator    the translator to be used for the Email
	 * @param handle        the handle for the reques
	 * @return the Email content as a String
	 */
	public static String mailDetails(Workflow workflow, Translator translator, String handle) {
		Log.log("AC/NOTIFICATION/CONCENT mailDetails, setting NotificationWorkflowHelper ");

		// System and client for the violation lookup come from the workflow's admin, not from the
		// batch caller.
		NotificationWorkflowHelper helper = new NotificationWorkflowHelper(workflow.getViolationId(), workflow.isLegacy(),
				workflow.getAdmin().system, workflow.getAdmin().client, handle);
				
			return details(helper, translator, handle, workflow.getAdmin());
	}
	
	
    /**
     * Generate the content of any "mail details"
     * @param wfHelper  workflow helper with the workflow's violation info
	 * @param translator translator for the Email
	 * @param handle handle of the workflow
	 * @param admin the admin that sent in the workflow
     * @return an HTML table with the details of the workflow as a string
     */
    private static String details(NotificationWorkflowHelper wfHelper, Translator translator, String handle, SapUser admin) {
		Log.log("AC/NOTIFICATION/CONCENT generate mail details");

		final StringBuilder text = new StringBuilder();
		text.append(breakString);
		text.append(breakString);
		// Section order is fixed: requester, affected users, related risks, then role assignments
		// and the handle footer.
		text.append(translator.getText("Requested by") + ": " + admin.getToFullString() + breakString + breakString);
        
        text.append(boldStart + translator.getText("Users affected by request") + ":" + boldEnd);
		text.append(affectedUsers(wfHelper.getAffectedUsers(), translator) + breakString);
        
		text.append(boldStart + translator.getText("Risks related to approval") + ":" + boldEnd);
		final String[] header = new String[]{"Risk","Name","Description","Approver","Reaction"};
		text.append(EmailContent.makeTableHeader(header, translator));
		final ArrayList<NotificationViolation> violations = wfHelper.loadViolations();
		for(NotificationViolation v : violations){
			final Risk r = Risk.getById(v.getRuleId());
			text.append(trStart);
			text.append(EmailContent.makeTableCell(r.signature, ""));
		    text.append(EmailContent.makeTableCell(r.name, ""));
	        text.append(EmailContent.makeTableCell(r.description, ""));
		    //multi approvers
			final ArrayList<String> approvers = new ArrayList<String>();
			// A risk with no multi_approver list gets an empty approver cell instead of failing.
			if(r.multi_approver != null){
				for(int approver : r.multi_approver){
					final Approver a = Approver.getById(approver);
					approvers.add(a.stringFormatNotification());
				}
			}
			
			text.append(EmailContent.makeTableCell(String.join(", ", approvers), ""));

			text.append(EmailContent.makeTableCell(translator.getText(RiskOutputHelper.warningLookUp(r.warning)), ""));
			text.append(trEnd);
        }
        text.append(tableEnd);

		final HashMap<String, ArrayList<Role_Tuple>> roles = wfHelper.getAffectedRoles();
		// Non-legacy workflows always get the new-assignments heading, even when the table under
		// it is empty; legacy ones show it only when there are unassigned roles.
		if (!wfHelper.isLegacy()) {
			Log.log("workflow is not legacy");
			text.append(breakString + boldStart + translator.getText("New role assignments involved in risks") + ":" + boldEnd);
			text.append(translator.getText(affectedRoles(roles.get("unAssigned"), translator)));
		} else {
			Log.log("workflow legacy");
			// The returned HTML is discarded, so assigned roles never appear in the mail.
			affectedRoles(roles.get("assigned"), translator);
			final String unAssignedRole = affectedRoles(roles.get("unAssigned"), translator);
			if(! unAssignedRole.isEmpty()){
				text.append(breakString + boldStart + translator.getText("New role assignments involved in risks") + ":" + boldEnd);
				text.append(translator.getText(unAssignedRole));
			}
		}
			// Handle footer in small type, so the request can be matched to its mail.
			text.append("<br><span style=\"font-size: 9px;\">" + translator.getText("ID")
				+ "<span style=\"color: #63bda1;\">'" + handle + "'</span></span><br />");


			text.append(breakString);
		Log.log("details made");
		return text.toString();
	}
	
	/**
	 * Creates an HTML representation of affected roles to be sent by Email
	 *
	 * @param roleList list of affected role tuples
	 * @param translator translator object set to an appropriate language
	 * @return an HTML table of the roles, or an empty string if there are none
	 */
	private static String affectedRoles(final ArrayList<Role_Tuple> roleList, final Translator translator) {
		final String[] header = new String[]{"Role","Composite of","System", "Client"};
		final StringBuilder body = new StringBuilder();
		// For an empty list only an empty string is returned, which lets details() leave out the
		// whole section.
		if(!roleList.isEmpty()){
			body.append(EmailContent.makeTableHeader(header, translator));
			for(Role_Tuple tuple : roleList){
				body.append(trStart);
				body.append(EmailContent.makeTableCell(tuple.getRole().name, ""));
				body.append(EmailContent.makeTableCell(tuple.getCompositeName(), ""));
				body.append(EmailContent.makeTableCell(tuple.getRole().system, ""));
				body.append(EmailContent.makeTableCell(tuple.getRole().client, ""));
				body.append(trEnd);
			}
			body.append(tableEnd);
		}
		return body.toString();
	}
	
	/**
	 * Creates an HTML representation of affected users to be sent by Email
	 *
	 * @param userList     list of all affected SAP users
	 * @param translator   translator object set to an appropriate language
	 * @return an HTML representation of affected users to be sent by Email
	 */
	private static String affectedUsers(final ArrayList<SapUser> userList, final Translator translator) {
		final String[] headers = {"Username","First name","Last name","System","Client"};
        final StringBuilder text = new StringBuilder();
        text.append(EmailContent.makeTableHeader(headers, translator));
		for(SapUser user : userList){
			text.append(trStart);
			text.append(EmailContent.makeTableCell(user.username, ""));
			// A missing first or last name is shown as "NotAssigned" so the cell is never null.
			text.append(EmailContent.makeTableCell(user.getFirstName() != null ? user.getFirstName() : "NotAssigned",""));
			text.append(EmailContent.makeTableCell(user.getLastName() != null ? user.getLastName() : "NotAssigned" ,""));
			text.append(EmailContent.makeTableCell(user.system,""));
			text.append(EmailContent.makeTableCell(user.client,""));
			text.append(trEnd);
		}
		text.append(tableEnd);
		return text.toString();
	}

	/**
	 * Creates an HTML representation of affected workflow details to be sent by Email
	 *
	 * @param approverJSON all approver entries for a request
	 * @param translator   translator object set to an appropriate language
	 * @return an HTML representation of pending workflow details
	 */
	public static String pending(JSONArray approverJSON, Translator translator) {
		final HashMap<String, JSONObject> approverHash = NotificationWorkflowHelper.approverExtractor(approverJSON);

		final StringBuilder body = new StringBuilder();

		final String[] header = new String[]{"Approver","Username","Substitute","System","Client"};

		body.append(boldStart + translator.getText("Approvers/substitutes:") + boldEnd);
			body.append(EmailContent.makeTableHeader(header, translator));

		// A missing required key makes getString throw; rows already written are kept, and the
		// table is still closed after the catch.
		try {
			for (String key : approverHash.keySet()) {
				body.append(trStart);
				body.append(EmailContent.makeTableCell(key, ""));
				body.append(EmailContent.makeTableCell(approverHash.get(key).getString("username"), ""));
				String subsOptional = approverHash.get(key).optString("substitute", "");
				body.append(EmailContent.makeTableCell(subsOptional == null ? "" : subsOptional, ""));
				body.append(EmailContent.makeTableCell(approverHash.get(key).getString("system"), ""));
				body.append(EmailContent.makeTableCell(approverHash.get(key).getString("client"), ""));
				body.append(trEnd);
			}
		} catch (Exception e) {
			Log.log("NotificationContent.pending FAILED while adding data.");
			Log.log("approverJSON: " + approverJSON.toString());
			Log.logException(e);
		}
		body.append(tableEnd);
		return body.toString();
    }
    
    /**
     * Returns the comments for a rejected Email notification 
     * @param handle handle of the request
     * @param translator Translator object
     * @return text for the rejected Email notification
     */
	public static String rejected(String handle, Translator translator) {
			final StringBuilder body = new StringBuilder();
			final String[] header = new String[]{"Approver","Username","System","Client","Comments"};

            body.append(breakString + boldStart + translator.getText("Access request has been rejected by:") + boldEnd);
            body.append(EmailContent.makeTableHeader(header, translator));
			try {
				PS_getRejected.setString(1, handle);
				final ResultSet rs = PS_getRejected.executeQuery();
				while (rs.next()) {
					body.append(trStart);
					final String approver = rs.getString("approver");
					body.append(EmailContent.makeTableCell(approver == null ? "" : approver, ""));
					body.append(EmailContent.makeTableCell(rs.getString("user"), ""));
					body.append(EmailContent.makeTableCell(rs.getString("system"), ""));
					body.append(EmailContent.makeTableCell(rs.getString("client"), ""));
					// Line breaks inside the styled comment cell are turned into newlines; only
					// the rejected table does this, not the approved or cancelled ones.
					body.append(EmailContent.makeTableCell(rs.getString("comment"), italics).replaceAll( "<br>", "\n" ));
					body.append(trEnd);
				}
				rs.close();
			} catch (Exception e) {
				Log.log("NotificationContent Rejected Querry problem in rejected");
				Log.logException(e);
			}
			body.append(tableEnd);
			return body.toString();
	}
	
	/**
	 * Returns the comments for a approved Email notification
	 * @param handle handle of the workflow
	 * @param translator Translator obect
	 * @return text for approved notification Email
	 */
	public static String approved(String handle, Translator translator){
		final String[] header = new String[]{"Approver","Username","System","Client","Comments"};
		final StringBuilder body = new StringBuilder();
		body.append(breakString + boldStart + translator.getText("Access request has been approved by:") + boldEnd);
		body.append(EmailContent.makeTableHeader(header, translator));
		try {
			PS_getApproved.setString(1, handle);
			final ResultSet rs = PS_getApproved.executeQuery();
			while(rs.next()) {
				body.append(trStart);
				final String approver = rs.getString("approver");
				body.append(EmailContent.makeTableCell(approver != null ? approver : "", ""));
				body.append(EmailContent.makeTableCell(rs.getString("user"), ""));
				body.append(EmailContent.makeTableCell(rs.getString("system"), ""));
				body.append(EmailContent.makeTableCell(rs.getString("client"), ""));
				body.append(EmailContent.makeTableCell(rs.getString("comment"), italics));
				body.append(trEnd);
			}
			rs.close();
		} catch (Exception e) {
			Log.log("AC/NOTIFICATION/CONTENT/ Querry problem in approved");
			Log.logException(e);
		}
		body.append(tableEnd);
		return body.toString();
	}
	
	/**
	 * Returns the comments for a cancelled Email notification
	 * @param handle handle of the workflow
	 * @param translator Translator object
	 * @return text for cencelled notification Email
	 */
	public static String cancelled(String handle, Translator translator){
		final String[] header = new String[]{"Username","System","Client","Comments"};

		final StringBuilder body = new StringBuilder();
		body.append(breakString + boldStart + translator.getText("Access request has been cancelled by user administrator:") + boldEnd);
		body.append(EmailContent.makeTableHeader(header, translator));
		try {
			PS_getCancelled.setString(1, handle);
			ResultSet rs = PS_getCancelled.executeQuery();
			while (rs.next()) {
				body.append(trStart);
				body.append(EmailContent.makeTableCell(rs.getString("user"), ""));
				body.append(EmailContent.makeTableCell(rs.getString("system"), ""));
				body.append(EmailContent.makeTableCell(rs.getString("client"), ""));
				body.append(EmailContent.makeTableCell(rs.getString("comment"), italics));
				body.append(trEnd);
			}
			rs.close();
		} catch (Exception e) {
			Log.log("AC/NOTIFICATION/CONTENT/ Querry problem in cancelled");
			Log.logException(e);
		}
		body.append(tableEnd);
		return body.toString();
	}
}
