package ic;

import cn.Config;
import cn.DB;
import cn.Frequency;
import cn.Language;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Settings class.
 * Settings are defined for each system / client (individually).
 */
class Settings {

	// instances hash map, storing instances for already requested settings
	private static final HashMap<String, Settings> instances = new HashMap<>();

	// properties
	private String system;
	private String client;
	private Frequency frequency;	// frequency for overdue notification sending
	private Language language;
	private String sender_mail;
	private boolean mail_on_response; // send notification on responses
	private boolean mail_to_executer; // send notifications to executers

	/**
	 * Constructor
	 * 
	 * @param system system to which the settings belong
	 * @param client client to which the settings belong
	 * @param languageISO ISO string of the notification language
	 * @param sender_mail sender address of notification mails
	 * @param overdue_frequency frequency code for overdue notifications; values outside 1..6 fall back to 1
	 * @param mail_on_response flag to send notification on responses
	 * @param mail_to_executer flag to send notifications to executers
	 */
	private Settings(String system, String client, String languageISO, String sender_mail, int overdue_frequency, boolean mail_on_response, boolean mail_to_executer) {
		this.system = system;
		this.client = client;
		this.language = Language.getLanguage(languageISO);
		this.sender_mail = sender_mail;
		this.mail_on_response = mail_on_response;
		this.mail_to_executer = mail_to_executer;
		// Frequency codes outside 1..6, for example 0 from a NULL column or 9, fall back to code
		// 1.
		this.frequency = (overdue_frequency >= 1 && overdue_frequency <= 6 ? new Frequency(overdue_frequency) : new Frequency(1));
	}
	
	String getSystem() {
		return this.system;
	}

	String getClient() {
		return this.client;
	}

	Frequency getFrequency() {
		return this.frequency;
	}

	Language getLanguage() {
		return this.language;
	}

	String getSender_mail() {
		return sender_mail;
	}

	boolean isMail_on_response() {
		return mail_on_response;
	}

	boolean isMail_to_executer() {
		return mail_to_executer;
	}

	/** get the instance for the specified system / client */
	static Settings getSettings(String system, String client) {
		String token = system + " / " + client;
		// This check-then-put on an unsynchronized HashMap assumes callers use it from one thread.
		if(!instances.containsKey(token)) {
			PreparedStatement ps = DB.prepareStatement("SELECT * FROM settings_ic WHERE settings_ic.system = ? AND settings_ic.client = ?; ");
			try {
				ps.setString(1, system);
				ps.setString(2, client);
				ResultSet rs = ps.executeQuery();
				// Only the first matching row is used if more than one exists.
				if (rs.next()) {
					instances.put(token, new Settings(system, client, rs.getString("notification_language"), rs.getString("notification_sender_mail"), rs.getInt("notification_overdue_frequency"),  rs.getBoolean("mail_on_response"), rs.getBoolean("mail_to_executer")));
				}
				else {
					Log.log("ic.Settings getSettings did not find any IC settings in the database. -using default Settings.");
					// Defaults are cached too, so a settings row added later is ignored until the
					// process restarts.
					instances.put(token, Settings.getDefaultSettings(system, client));
				}
				rs.close();
			} catch (SQLException e) {
				Log.log("ic.Settings getSettings FAILED! -using default Settings.");
				Log.logException(e);
				// A failed query is also cached as defaults, so the read is not retried for this
				// pair.
				instances.put(token, Settings.getDefaultSettings(system, client));
			}
		}
		return instances.get(token);
	}

	/** create default settings for specified system/client */	
	private static Settings getDefaultSettings(String system, String client) {
		String notification_language = Config.getFallbackLanguageISO();
		String notification_sender_mail = "support@mailer.example";
		int notification_overdue_frequency = 1;
		// Default settings disable both mail_on_response and mail_to_executer.
		return new Settings(system, client, notification_language, notification_sender_mail, notification_overdue_frequency, false, false);
	}	

}
