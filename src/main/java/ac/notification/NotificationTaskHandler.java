/*
 * Runs one background task chosen by the `taskid` argument and dispatches on its type. A
 * notification task builds a single email for the workflow named by the task's `handle` parameter.
 * It loads the settings for the workflow admin's system and client, picks the subject text and
 * body from the workflow status, and resolves the to and cc lists through
 * `NotificationWorkflowHelper`. Static counters add up nanosecond timings within one JVM and log
 * them in milliseconds. `scheduleWorkflowNotification` queues a handle by inserting a row through
 * the helper's shared statement.
 */
package ac.notification;

import ac.Workflow;
import ac.report.tools.Settings;

import cn.Arguments;
import cn.Email;
import cn.Log;
import cn.SapUser;
import cn.Translator;
import cn.Utils;
import cn.rallalin.Task;
import cn.rallalin.TaskType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class NotificationTaskHandler {

	/**
	 * Nanosecond totals kept across calls in the same JVM; they are converted to milliseconds only
	 * when logged.
	 */
	private static long timeSpentTotal = 0;
	private static long timeSpentOnSending = 0;

	private static long timeSpendPre = 0;

	public static void main(String[] args) {
		long start = System.nanoTime();
		Arguments myArgs = Arguments.handle(args);
		int task_id = myArgs.getInt("taskid");
		Task task = Task.getById(task_id); // get the task
		Settings params = new Settings(task.params); // get the paramaters
		String handle = params.getString("handle");
		// Covers only argument parsing and task loading.
		timeSpendPre += System.nanoTime() - start;
		Log.log("timeSpent: " + timeSpentTotal);

		// The dashboard data type runs the legacy batch for the task's system and client; any
		// other type does nothing.
		switch (task.type) {
			case TaskType.AC_NOTIFICATION:
				createEmail(handle);
				break;
			case TaskType.AC_DASHBOARD_DATA:
				LegacyNotificationBatch.sendLegacyNotifications(task.system, task.client);
				break;
			default:
				break;

		}

		timeSpentTotal += System.nanoTime() - start;
		Log.log("total type spend on notification: " + TimeUnit.NANOSECONDS.toMillis(timeSpentTotal) + " ms.");
	}

	private static void createEmail(String handle) {
		Workflow workflow = Workflow.getWorkflowFromHandle(handle); // get all workflow data
		NotificationSettings settings = getSettings(workflow.getAdmin().system, workflow.getAdmin().client); // get the
																												// settings
		Log.log("workflow: " + workflow);
		// Uses the stored language, or the fallback language from the default settings when no row
		// exists.
		Translator translator = Translator.getInstance(settings.getWfLanguage());

		StringBuilder subject = new StringBuilder();
		String subjectType = "";
		StringBuilder body = new StringBuilder();

		switch (workflow.getStatus()) {
			case "approved":
				subjectType = "Access request approved";
				body.append(NotificationEmailTypes.mailApproved(translator, workflow, handle));
				break;
			case "rejected":
				subjectType = "Access request rejected";
				body.append(NotificationEmailTypes.mailRejected(translator, workflow, handle));
				break;
			case "pending":
				subjectType = workflow.isLegacy() ? "Existing access approval" : "New access request";
				body.append(NotificationEmailTypes.mailPending(translator, workflow, handle));
				break;
			case "cancelled":
				subjectType = "Access request cancelled";
				body.append(NotificationEmailTypes.mailCancelled(translator, workflow, handle));
				break;
			default:
				Log.log("Workflow Status does match, program will fail");
		}
		Log.log("NotificationTaskHandler status check completed: " + subject);

		// Subject is the translated "Access Control system/ client" prefix, then ": ", then the
		// translated status text.
		subject.append(
				translator.getText(String.format("Access Control  %s/ %s", workflow.getAdmin().system, workflow.getAdmin().client)) + ": " + translator.getText(subjectType));
		String notificationEmail = settings.getSenderEmail();
		HashMap<String, ArrayList<String>> receivingEmailsAndCC = NotificationWorkflowHelper
				.getMailsAddresses(workflow, settings);
		// Stops before building any mail when there is no sender or when both recipient lists are
		// empty.
		if (Utils.isEmpty(notificationEmail) || (receivingEmailsAndCC.get("to").isEmpty() && receivingEmailsAndCC.get("cc").isEmpty())) {
			Log.log("Either no sender or no recipients for mail - no mails will be sent!\n");
			return;
		}

		Long startEmail = System.nanoTime();
		String ccString = String.join(", ", receivingEmailsAndCC.get("cc"));
		String toString = String.join(", ", receivingEmailsAndCC.get("to"));
		// When only cc recipients exist they become the to list: to [] and cc [a, b] give to "a,
		// b" and cc "".
		if (toString.isEmpty()) {
			Log.log("No receivers set, setting CC'ed to receive");
			toString = ccString;
			ccString = "";
		}
		Log.log("emails send to" + toString);
		Log.log("emails cc'ed to" + ccString);
		Email newEmail = new Email(notificationEmail, toString, ccString, "", subject.toString(), body.toString());
		newEmail.send();
		timeSpentOnSending += System.nanoTime() - startEmail;
		Log.log("timeSpent on sending & creating email: " + TimeUnit.NANOSECONDS.toMillis(timeSpentOnSending) + " ms.");

		Log.log("time spend on setting args: " + TimeUnit.NANOSECONDS.toMillis(timeSpendPre) + " ms.");
	}

	private static NotificationSettings getSettings(String system, String client) {
		// Load General Settings
		return NotificationSettings.loadNotificationSettings(system, client);
	}

	/**
	 * Stores the handle with the admin's username, system and client. SQL errors are only logged,
	 * so callers cannot tell whether the row was written.
	 */
	public static void scheduleWorkflowNotification(String handle, SapUser admin) {
		try {
			NotificationWorkflowHelper.PS_saveSchedule.setString(1, handle);
			NotificationWorkflowHelper.PS_saveSchedule.setString(2, admin.username);
			NotificationWorkflowHelper.PS_saveSchedule.setString(3, admin.system);
			NotificationWorkflowHelper.PS_saveSchedule.setString(4, admin.client);
			NotificationWorkflowHelper.PS_saveSchedule.executeUpdate();
		} catch (SQLException e) {
			Log.log("Failed to save Schedule");
			Log.logException(e);
		}
	}

}
