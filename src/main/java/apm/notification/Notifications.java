/*
 * Builds and sends one HTML mail per issue event. Each package method picks a translated headline
 * and sentence, and send adds the event comment, a one-row table of the issue's details, any field
 * table and SU53 text, then mails it to the config's recipient list. Each method returns whether
 * the mail went out, and a failure is logged with the subject and issue id.
 */
package apm.notification;

import cn.Email;
import cn.EmailContent;
import cn.Log;
import cn.Translator;
import cn.Utils;

import java.util.Map;

/**
 * HTML mails for issue events, one mail per event to the recipients of the NotificationConfig.
 */
class Notifications {

	static boolean sendConfirm(final IssueEvent event, final NotificationConfig config) {
		final Translator t = config.translator;
		return send(event, config, "", t.getText("Issue confirmed"), t.getText("The issue has been confirmed by {1}.", new String[]{event.user.username}));
	}

	static boolean sendStatus(final IssueEvent event, final NotificationConfig config) {
		final Translator t = config.translator;
		return send(event, config, "", t.getText("Issue status changed"), t.getText("The status of the issue has been set to {1} by {2}.", new String[]{event.getStatusText(), event.user.username}));
	}

	/** The new responsible gets a copy. */
	static boolean sendResponsible(final IssueEvent event, final NotificationConfig config) {
		final Translator t = config.translator;
		// A null or empty responsible address is passed on as "", which Email.send treats as no CC
		// header, so the mail still goes to the recipient list.
		final String responsibleEmail = event.getResponsibleEmail();
		return send(event, config, Utils.isEmpty(responsibleEmail) ? "" : responsibleEmail, t.getText("Issue responsible changed"), t.getText("The issue has been assigned to {1} by {2}.", new String[]{event.getResponsible(), event.user.username}));
	}

	/**
	 * cc is a comma separated list or empty; headline is used both as the mail's heading and in
	 * its subject.
	 */
	private static boolean send(final IssueEvent event, final NotificationConfig config, final String cc, final String headline, final String text) {
		final Translator t = config.translator;
		final IssueDetails d = IssueDetails.getIssueDetails(event.issueId);
		final StringBuilder content = new StringBuilder();
		content.append("<h3>" + headline + "</h3>");
		content.append("<p>" + text + "</p>");
		// The comment paragraph is written only when the event carries a non-empty comment.
		if (!Utils.isEmpty(event.comment)) {
			content.append("<p>" + t.getText("Comment") + ": " + event.comment + "</p>");
		}
		content.append(EmailContent.outLookLine());
		// makeTableHeader opens the table and its header row, so the data row and the closing
		// table tag must follow it.
		content.append(EmailContent.makeTableHeader(new String[]{"Issue", "User", "Name", "Tcode", "Description", "Object"}, t));
		content.append("<tr>");
		content.append(EmailContent.makeTableCell(d.serialNo, null));
		content.append(EmailContent.makeTableCell(d.user, null));
		// A missing first or last name becomes empty, so a user with neither gets a single space
		// in the Name cell.
		content.append(EmailContent.makeTableCell((d.firstname == null ? "" : d.firstname) + " " + (d.lastname == null ? "" : d.lastname), null));
		content.append(EmailContent.makeTableCell(d.tcode, null));
		content.append(EmailContent.makeTableCell(d.userText, null));
		content.append(EmailContent.makeTableCell(d.object, null));
		content.append("</tr></table>");
		// The field table is added only when the issue has fields, with one row per key and its
		// value.
		if (!d.fields.isEmpty()) {
			content.append("<br>" + EmailContent.makeTableHeader(new String[]{"Field", "Value"}, t));
			for (final Map.Entry<String, String> field : d.fields.entrySet()) {
				content.append("<tr>" + EmailContent.makeTableCell(field.getKey(), null) + EmailContent.makeTableCell(field.getValue(), null) + "</tr>");
			}
			content.append("</table>");
		}
		if (!Utils.isEmpty(d.su53Text)) {
			content.append("<h4>SU53</h4><pre>" + d.su53Text + "</pre>");
		}
		// When the issue has no serial number, the subject falls back to the issue id, e.g. system
		// S, client 100 and id 42 give "APM S/100: Issue confirmed (42)".
		final String subject = "APM " + config.system + "/" + config.client + ": " + headline + " (" + (d.serialNo == null ? event.issueId : d.serialNo) + ")";
		// toList is joined with commas, the form the string constructor of Email expects; bcc is
		// left empty.
		final Email email = new Email(config.from, String.join(",", config.toList), cc, "", subject, content.toString());
		final boolean sent = email.send();
		if (!sent) {
			Log.log("apm.Notifications FAILED to send '" + subject + "' for issue '" + event.issueId + "'");
		}
		return sent;
	}
}
