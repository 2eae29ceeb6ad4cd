/*
 * Builds the HTML body of notification mails: one section lists checks awaiting approval, the
 * other checks awaiting execution. Each writes a heading, a table header from its headline list
 * and one row per check with cells in the same order as the headlines, then closes the table and
 * ends with a translated instruction.
 */
package ic;

import cn.EmailContent;
import cn.Log;
import cn.Translator;

import java.util.ArrayList;

class NotificationContent {
	/**
	 * Null entries in the list are logged and skipped rather than rendered.
	 */
	static String approverContent(ArrayList<Check> checks, Translator translator) {
		final String[] headlines = { "Due date", "ID", "Name", "Executer", "Compliance manager", "Status", "Finding", "Auto approved" };
		final StringBuilder content = new StringBuilder();
		content.append("<h3>" + translator.getText("Controls for approval") + "</h3>");
		content.append(EmailContent.makeTableHeader(headlines, translator));
		Log.log("ic.NotificationContent approverContent looping " + checks.size() + " checks.");
		for (Check check : checks) {
			if (check != null) {
				content.append("<tr>");
				content.append(EmailContent.makeTableCell(check.due_date.toString(), null));
				// The ID column joins control and check ids, e.g. control 12 and check 340 give
				// 12-340.
				content.append(EmailContent.makeTableCell(check.control_id + "-" + check.id, null));
				content.append(EmailContent.makeTableCell(check.name, null));
				// When an id list is null, the cell is left empty, so the later columns keep their place.
				content.append(EmailContent.makeTableCell(check.executer_ids == null ? "" : Approver.idsToText(check.executer_ids), null));
				// The Compliance manager column is filled from the mitigator ids.
				content.append(EmailContent.makeTableCell(check.mitigator_ids == null ? "" : Approver.idsToText(check.mitigator_ids), null));
				content.append(EmailContent.makeTableCell(Check.getStatusText(check.status, translator), null));
				content.append(EmailContent.makeTableCell(check.finding ? translator.getText("Yes") : translator.getText("No"), null));
				// The Auto approved column reflects approval_not_required.
				content.append(EmailContent.makeTableCell(check.approval_not_required ? translator.getText("Yes") : translator.getText("No"), null));
				content.append("</tr>");
			} else {
				Log.log("ic.NotificationContent approverContent received NULL check.");
			}
		}
		content.append("</table>");
		content.append("<h3>" + translator.getText("Please go to transaction /n/APPLISOL/ICAPPROVE in SAP to preview the Controls ready for approval.") + "</h3>");
		return content.toString();
	}
	
	/**
	 * Unlike approverContent, every entry is used as it is, so the list must not hold null checks.
	 */
	static String ExecuterContent(ArrayList<Check> checks, Translator translator) {
		final String[] headlines = { "Due date", "ID", "Name", "Approver", "Auto approved", "Returned", "Created by" };
		final StringBuilder content = new StringBuilder();
		content.append("<h3>" + translator.getText("Controls to Execute") + "</h3>");
		content.append(EmailContent.makeTableHeader(headlines, translator));
		for (Check check : checks) {
			content.append("<tr>");
			content.append(EmailContent.makeTableCell(check.due_date.toString(), null));
			content.append(EmailContent.makeTableCell(check.control_id + "-" + check.id, null));
			content.append(EmailContent.makeTableCell(check.name, null));
			content.append(EmailContent.makeTableCell(check.approver_ids == null ? "" : Approver.idsToText(check.approver_ids), null));
			content.append(EmailContent.makeTableCell(check.approval_not_required ? translator.getText("Yes") : translator.getText("No"), null));
			// Returned shows Yes only for STATUS_RETURNED.
			content.append(EmailContent.makeTableCell(check.status == Check.STATUS_RETURNED ? translator.getText("Yes") : translator.getText("No"), null));
			content.append(EmailContent.makeTableCell(check.created_by, null));
			content.append("</tr>");
		}
		content.append("</table>");
		content.append("<h3>" + translator.getText("Please go to transaction /n/APPLISOL/ICCONTROL in SAP to preview the Controls ready to be executed.") + "</h3>");
		return content.toString();
	}
}
