package ac.notification;

import ac.Workflow;

import cn.Log;
import cn.Translator;

class  NotificationEmailTypes {
	private final static String breakString = "<br>";
	private final static String boldStart = "<b>";
	private final static String boldEnd = "</b>";

	/**
	 * Creates a new Email for workflows that were approved
	 *
	 * @param translator   translator instance for some Email-specific words
	 */
	public static String mailApproved(Translator translator, Workflow workflow, String handle) {
		// Body order: approver table, role status sentence, then the shared workflow details.
		final StringBuilder body = new StringBuilder();
		body.append(NotificationContent.approved(handle, translator));
		// Legacy roles already exist in SAP, so the sentence differs for legacy and non-legacy
		// workflows.
		body.append(workflow.isLegacy() ? translator.getText( "Roles are already assigned in SAP.") : translator.getText("Roles have been assigned in SAP."));
		body.append(NotificationContent.mailDetails(workflow, translator, handle));
			Log.log("approved content generated");
		return body.toString();
    	}
		
			/**
     * Creates a new Email for requests that were rejected
     * @param translator translator instance for some Email-specific words
     */
	public static String mailRejected(Translator translator, Workflow workflow, String handle) {
			Log.log("NotificationTaskHandler mailRejected()");

			final StringBuilder body = new StringBuilder();
			body.append(NotificationContent.rejected(handle, translator));
			// A rejected legacy workflow still reports roles as assigned, because legacy roles
			// were assigned before the request.
			body.append(workflow.isLegacy() ? translator.getText("Roles are already assigned in SAP.") : translator.getText("No roles will be assigned in SAP."));
			body.append(NotificationContent.mailDetails(workflow, translator, handle));
			return body.toString();
	}

		/**
	 * Creates a new Email for workflows that were sent for approval
	 *
	 * @param translator   translator instance for some Email-specific words
	 */
	public static String mailPending(Translator translator, Workflow workflow, String handle) {
    	
		// Unlike the legacy batch version, the approval instructions are always included here, so
		// every recipient sees them.
		Log.log("NotificationTaskHandler mailPending()");
		final StringBuilder body = new StringBuilder();
					
		Log.log("workflow approval details " + workflow.getApprovalDetails());
			body.append(NotificationContent.pending(workflow.getApprovalDetails(), translator));
				body.append(
					translator.getText("Please proceed with the approval process through one of the following:") + 
					breakString + "&nbsp;" + breakString);
				body.append(boldStart + translator.getText("SAP GUI:") + boldEnd + " ");
				body.append(translator.getText("Transaction /n/APPLISOL/ACRAPPROVE") + breakString);
				body.append(boldStart + translator.getText("FIORI Tile:") + boldEnd + " ");
				body.append(translator.getText("Access Control - Approvals"));

		body.append(NotificationContent.mailDetails(workflow, translator, handle));

		return body.toString();
    }

	/**
	 * Creates a new Email for workflows that were cancelled
	 *
	 * @param translator   translator instance for some Email-specific words
	 */
	public static String mailCancelled(Translator translator, Workflow workflow, String handle) {
		Log.log("NotificationTaskHandler mailCancelled()");
		final StringBuilder body = new StringBuilder();
    
			body.append(NotificationContent.cancelled(handle, translator));
			// Same legacy wording as in the rejected case: cancelling does not remove roles that
			// are already assigned.
			body.append(workflow.isLegacy() ? translator.getText( "Roles are already assigned in SAP.") : translator.getText("No roles will be assigned in SAP."));
			body.append(NotificationContent.mailDetails(workflow, translator, handle));
			return body.toString();
    	}
}
