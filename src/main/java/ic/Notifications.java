/*
 * Sends notification mails for one system / client: mails to executers about newly created checks,
 * and periodic reminders to approvers and executers about overdue checks. The constructor loads
 * the settings and a translator for the settings language, and every later method reads them.
 * sendOverdueChecks compares the last stored send date with the settings frequency. When a send is
 * due, it mails approvers, then executers, and then stores the current time as the new last send
 * date.
 */
package ic;

import cn.DB;
import cn.Email;
import cn.Log;
import cn.Translator;
import cn.Utils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Class for handling and sending out notifications regarding overdue checks and newly created checks requiring user interaction
 *
 */
class Notifications {

	int id;
	String system;
	String client;
	Settings settings;
	Translator translator;

	/** constructor */
	Notifications(String system, String client) {
		this.system = system;
		this.client = client;

		// Settings.getSettings keeps one shared instance per system / client and falls back to
		// default settings when no row is found or the query fails.
		settings = Settings.getSettings(system, client);
		translator = Translator.getInstance(settings.getLanguage().isoString);
	}

	/** notify executer for created checks */
	void sendToExecuter(ArrayList<Integer> check_ids) {
		// When executer mail is disabled, no check is marked as mailed.
		if (settings.isMail_to_executer()) {
			for (int check_id: check_ids) {
				Log.log("ic.Notifications sending executer email for created checks on " + this.system + " / " + this.client + ", " + check_id);
				Check check = Check.getById(check_id);
				sendNewToExecuter(check);
				// The check is marked as mailed after the send attempt, whatever sendNewToExecuter
				// returned.
				Check.updateMailed(check_id);
			}
		}
		else {
			Log.log("ic.Notifications will not be sending executer email for created checks on " + this.system + " / " + this.client + " due to settings.");
		}
	}

	/** send created checks to executer */
	private boolean sendNewToExecuter(Check check) {
		// wrap the check in a list for mailing
		ArrayList<Check> checks = new ArrayList<>();
		checks.add(check);
			
		// get executer
		ArrayList<Approver> executers = new ArrayList<>();
		// Executers are looked up in the order of the check's executer_ids.
		for (int executer_id: check.executer_ids) {
			executers.add(Approver.getById(executer_id));
		}

		// send to the first executer with an email address
		for (Approver executer: executers) {
			// Only the first executer with a non-empty address gets the mail, and its send result
			// is returned. Later executers are never mailed. The method returns false when there
			// are no executers or none has an address.
			if (!Utils.isEmpty(executer.getEmail())) {
				// The subject is "CN", then the translated group title with system and client
				// filled into {1} and {2}, then the translated topic.
				Email email = new Email(this.settings.getSender_mail(), Email.convertEmailString(executer.getEmail()), "CN " + translator.getText("Internal Controls {1}/{2}", new String[]{this.system, this.client}) + ": " + translator.getText("Upcoming control to execute"), NotificationContent.ExecuterContent(checks, translator));
				return email.send();
			}
			else {
				Log.log("No valid email on approver " + executer.toString());
			}
		}
		return false;
	}

	/** go through approvers and executers, send overdue checks */
	void sendOverdueChecks() {
		Log.log("ic.Notifications Start sending emails for overdue checks on " + this.system + " / " + this.client);

		// With no stored send, or when the query fails, this is 0001-01-01.
		Date last_overdue = getLastSentOverdueCheck();

		if(settings.getFrequency().isOverdue(last_overdue)) {
			dueToApprover();
			dueToExecuter();
			// The timestamp is stored after both runs, even if single mails failed, so the next
			// send waits for the next frequency period.
			setLastSentOverdueCheck();
		}
		else {
			Log.log("Already sent on " + last_overdue.toString() + ", Frequency " + settings.getFrequency().toString() + " is not overdue - yet.");
		}
		Log.log("DONE (sending emails of check overdues).");
	}


	/** gets last date of overdue check send out from db */
	private Date getLastSentOverdueCheck() {
		Date last_overdue = null;
		PreparedStatement ps = DB.prepareStatement("SELECT MAX(ic_overdue_check.timestamp) AS timestamp FROM ic_overdue_check WHERE ic_overdue_check.system = ? AND ic_overdue_check.client = ? ;");
		try {
			ps.setString(1, this.system);
			ps.setString(2, this.client);
			// The MAX over no matching rows yields SQL NULL, which is handled below.
			last_overdue = DB.preparedStatementGetDate(ps);
		} catch (SQLException e) {
			Log.log("ic.Notifications FAILED to getLastSentOverdueCheck.");
			Log.logException(e);
		}
		// The fixed early date stands for "never sent" and keeps the later toString call from
		// getting null.
		last_overdue = last_overdue == null ? Date.valueOf("0001-01-01") : last_overdue;
		return last_overdue;
	}

	/** inserts or updates the entry for a new overdue check date */
	private void setLastSentOverdueCheck() {
		// The statement inserts a row or, on a duplicate key, sets its timestamp to now().
		// getLastSentOverdueCheck then reads the newest timestamp.
		PreparedStatement ps = DB.prepareStatement("INSERT INTO ic_overdue_check (`system`, `client`,`timestamp`) " +
													"VALUES (?, ?, now()) ON DUPLICATE KEY UPDATE timestamp = now();");		
		try {
			ps.setString(1, this.system);
			ps.setString(2, this.client);
			ps.executeUpdate();
		} catch (SQLException e) {
			Log.log("ic.Notifications setOverdue");
			Log.logException(e);
		}
	}

	/** send overdue checks to approvers */
	private void dueToApprover() {
		Log.log("Start sending weekly emails to approver for overdue checks this week.");
		
		ArrayList<Approver> approvers = Approver.getOverdueApprovers(this.system, this.client);

		for (Approver approver: approvers) {
			ArrayList<Check> checks = approver.getOverdueApprovals();

			// A mail goes out only when the approver has at least one overdue approval and a
			// non-empty address. An empty but non-null address with checks falls through to the
			// "No checks" log line.
			if(checks.size() > 0 && !Utils.isEmpty(approver.getEmail())) {
				if (sendDueToApprover(approver, checks)) {
					Log.log("Sent Next Week Due To Approver mail for : " + approver.approver + " (" + approver.user + ")");
				}
				else {
					Log.log("Failed to send Next Week Due To Approver mail for : " + approver.approver + " (" + approver.user + ")");
				}
			}
			else if(approver.getEmail() == null) {
				Log.log("No valid email on approver " + approver.approver);
			} else {
				Log.log("No checks for approver " + approver.approver);
			}
		}
		Log.log("DONE sending weekly emails to approver for overdue checks this week.");
	}


	/** send overdue checks to approver */
	private boolean sendDueToApprover(Approver approver, ArrayList<Check> checks) {
		Log.log("Start sending " + checks.size() + " checks to approver "+ approver.approver +" overdue this week.");

		Email email = new Email(this.settings.getSender_mail(), Email.convertEmailString(approver.getEmail()), "CN " + translator.getText("Internal Controls {1}/{2}", new String[]{this.system, this.client}) + ": " + translator.getText("Due controls to approve this week"), NotificationContent.approverContent(checks, translator));
		return email.send();
	}


	/** send overdue checks to executers */
	private void dueToExecuter() {
		Log.log("Start sending emails to executer for due checks.");

		ArrayList<Approver> executers = Approver.getOverdueExecuters(system, client);

		for (Approver executer:  executers) {

			ArrayList<Check> checks = executer.getOverdueChecks();

			// Unlike the approver path, any non-null address passes this test, including an empty
			// one.
			if(checks.size() > 0 && executer.getEmail() != null) {
				if (sendDueToExecuter(executer, checks)) {
					Log.log("Sent overdue checks mail to executer for : " + executer.approver + " (" + executer.user + ")");
				}
				else {
					Log.log("Failed to send overdue checks mail to executer for : " + executer.approver + " (" + executer.user + ")");
				}
			}
			else if(executer.getEmail() == null) {
				Log.log("No valid email on approver " + executer.approver);
			} else {
				Log.log("No checks for approver " + executer.approver);
			}
		}
	}

	/** send overdue checks to executer */
	private boolean sendDueToExecuter(Approver executer, ArrayList<Check> checks) {
		// The overdue executer mail reuses ExecuterContent, the same body builder used for newly
		// created checks. Only the subject topic differs.
		Log.log("Start sending " + checks.size() + " checks to executer "+ executer.approver +" overdue.");

		Email email = new Email(this.settings.getSender_mail(), Email.convertEmailString(executer.getEmail()), "CN " + translator.getText("Internal Controls {1}/{2}", new String[]{this.system, this.client}) + ": " + translator.getText("Overdue controls to execute"), NotificationContent.ExecuterContent(checks, translator));
		return email.send();
	}
}
