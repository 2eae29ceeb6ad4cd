/*
 * Loads the workflow notification settings for one system and client from the newest
 * `settings_sod` row. It exposes them as nine on/off flags indexed by the `mail*` constants, plus
 * a sender address and a language. `loadNotificationSettings` starts from defaults and replaces
 * them only when a row is read without error. Each character of the stored flag string becomes one
 * flag, and only '1' counts as on. One shared prepared statement is rebound and run on every load.
 */
package ac.notification;

import cn.DB;
import cn.Language;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * This class is used to store and retrieve the settings for a Workflow.
 */
class NotificationSettings {

	private String wf_email;
	/**
	 * One entry per character of the stored flag string, in the order of the `mail*` index
	 * constants.
	 */
	private ArrayList<Boolean> wf_notice;
	private String wf_language;

	/**
	 * `ORDER BY updated DESC LIMIT 1` keeps only the most recent row. `approver_minimum` is
	 * aliased so that `loadNotificationSettings` can read it as `workflow_approver_minimum`.
	 */
	private static final PreparedStatement PS_getACSettings = DB
			.prepareStatement("SELECT workflow_notifications, workflow_notifications_email, "
					+ "workflow_notifications_language, approver_minimum AS workflow_approver_minimum "
					+ "FROM settings_sod WHERE `system` = ? AND client = ? ORDER BY updated DESC LIMIT 1");

	/**
	 * Positions in the flag string: for "110000000", only `mailRequestApprover` and
	 * `mailRequestUser` are on.
	 */
	public static final int mailRequestApprover = 0;
	public static final int mailRequestUser = 1;
	public static final int mailRequestAdmin = 2;
	public static final int mailApprovedApprover = 3;
	public static final int mailApprovedUser = 4;
	public static final int mailApprovedAdmin = 5;
	public static final int mailRejectedApprover = 6;
	public static final int mailRejectedUser = 7;
	public static final int mailRejectedAdmin = 8;

	private NotificationSettings(ArrayList<Boolean> wf_notice,
			String wf_email, String wf_language, Integer wf_approve_min, String system, String client) {
		this.wf_notice = wf_notice;
		this.wf_email = wf_email;
		this.wf_language = wf_language;
	}

	public boolean mailRequestApprover() {
		return checkRecipient(mailRequestApprover);
	}

	public boolean mailRequestUser() {
		return checkRecipient(mailRequestUser);
	}

	public boolean mailRequestAdmin() {
		return checkRecipient(mailRequestAdmin);
	}

	public boolean mailApprovedApprover() {
		return checkRecipient(mailApprovedApprover);
	}

	public boolean mailApprovedUser() {
		return checkRecipient(mailApprovedUser);
	}

	public boolean mailApprovedAdmin() {
		return checkRecipient(mailApprovedAdmin);
	}

	public boolean mailRejectedApprover() {
		return checkRecipient(mailRejectedApprover);
	}

	public boolean mailRejectedUser() {
		return checkRecipient(mailRejectedUser);
	}

	public boolean mailRejectedAdmin() {
		return checkRecipient(mailRejectedAdmin);
	}

	/**
	 * A flag beyond the end of a shorter stored string, e.g. index 8 of a five-character string,
	 * reads as false, like any character other than '1'.
	 */
	private Boolean checkRecipient(Integer index) {
		return index < wf_notice.size() && wf_notice.get(index);
	}

	public String getSenderEmail() {
		return this.wf_email;
	}

	public String getWfLanguage() {
		return this.wf_language;
	}

	/**
	 * Returns defaults when no row matches or any step throws, so callers always get a usable
	 * object and never null.
	 */
	public static NotificationSettings loadNotificationSettings(String system, String client) {
		// init with default values
		ArrayList<Boolean> notice = new ArrayList<>();
			// Nine entries, one per `mail*` constant, so every mail type is on by default.
			for (int i = 0; i < 9; i++) {
				notice.add(true);
			}
			// The default sender is empty, and `NotificationTaskHandler.createEmail` sends nothing
			// when the sender is empty.
			NotificationSettings settings = new NotificationSettings(notice, "", String.valueOf(Language.getFallbackLanguage()), 1, system, client);
		// look for values in Database
		try {
			PS_getACSettings.setString(1, system);
			PS_getACSettings.setString(2, client);
			try (ResultSet rs = PS_getACSettings.executeQuery()) {
				if (rs.next()) {
					ArrayList<Boolean> EmailRecipients = new ArrayList<>();
					String notice_list = rs.getString("workflow_notifications");
					// "101" gives [true, false, true]. A null column makes `length()` throw, and
					// the catch below then returns the defaults.
					for (int i = 0; i < notice_list.length(); i++) {
						EmailRecipients.add(notice_list.charAt(i) == '1');
					}

					settings = new NotificationSettings(EmailRecipients,
							rs.getString("workflow_notifications_email"),
							rs.getString("workflow_notifications_language"),
							rs.getInt("workflow_approver_minimum"),
							system,
							client);
				}
				rs.close();
				return settings;
			}
		} catch (Exception e) {
			Log.log("AC/Notfification Settings Workflow settings not found");
			Log.logException(e);
			return settings;
		}
	}
}
