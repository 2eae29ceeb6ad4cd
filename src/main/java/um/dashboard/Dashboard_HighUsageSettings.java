/*
 * Holds the high-usage settings for one system and client. Hard-coded defaults are set first and
 * are then overridden by the matching row of um_dash_settings_high_usage. Dashboard_HighUsage
 * reads the fields directly and calls updateLastSentMail after sending, which stores the current
 * timestamp and reloads every value.
 */
package um.dashboard;

import cn.Config;
import cn.DB;
import cn.Frequency;
import cn.Language;
import cn.Log;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

class Dashboard_HighUsageSettings {
	
	final String system;
	final String client;
	
	/**
	 * Caps the number of report rows and is never read from the settings table.
	 */
	final int max_rows = 1000;
	
	// high usage settings with default values before values get loaded
	int retention;
	int minimum_threshold;
	int minimum_dynpro;
	int default_threshold;
	int default_dynpro;
	int default_days;
	String default_userfilter;
	boolean notifications_send;
	boolean notifications_regardless;
	Frequency notifications_interval;
	String notifications_sender;
	String notifications_emails;
	String notifications_language;
	Timestamp last_send_mail;
	
	/**
	 * Defaults must be set before loading, because loadValues keeps the current value whenever a
	 * stored number is not positive or a stored language or timestamp is unusable.
	 */
	Dashboard_HighUsageSettings(final String system, final String client) {
		this.system = system;
		this.client = client;
		standardValues();
		loadValues();
	}
	
	void updateLastSentMail() {
		DB.update("UPDATE um_dash_settings_high_usage SET last_send_mail = CURRENT_TIMESTAMP WHERE `system` = '"+system+"' AND client = '"+client+"'; ");
		loadValues();
	}
	
	private void standardValues() {		
		retention = 60;
		minimum_threshold = 25;
		minimum_dynpro = 50;
		default_threshold = 50;
		default_dynpro = 100;
		default_days = 7;
		default_userfilter = "";
		notifications_send = false;
		notifications_regardless = false;
		notifications_interval = new Frequency(3);
		notifications_language = Config.getFallbackLanguageISO();
		notifications_sender = "";
		notifications_emails = "";
		last_send_mail = Timestamp.valueOf("0001-01-01 00:00:00");
	}
	
	private void loadValues() {
		Log.log("Loading High Usage Settings from um_dash_settings_high_usage for "+system+" / "+client);
		final ResultSet rs = DB.getData("SELECT * FROM um_dash_settings_high_usage WHERE `system` = '"+system+"' AND client = '"+client+"';");
		
		try {
			while (rs.next()) {
				// Each positive integer column replaces its default, while 0, a negative value or
				// NULL (read as 0) keeps it. If several rows match, the last one wins.
				retention = rs.getInt("retention") > 0 ? rs.getInt("retention") : retention;
				minimum_threshold = rs.getInt("minimum_threshold") > 0 ? rs.getInt("minimum_threshold") : minimum_threshold;
				minimum_dynpro = rs.getInt("minimum_dynpro") > 0 ? rs.getInt("minimum_dynpro") : minimum_dynpro;
				default_threshold = rs.getInt("default_threshold") > 0 ? rs.getInt("default_threshold") : default_threshold;
				default_dynpro = rs.getInt("default_dynpro") > 0 ? rs.getInt("default_dynpro") : default_dynpro;
				default_days = rs.getInt("default_days") > 0 ? rs.getInt("default_days") : default_days;
				// The interval, both flags, the sender and the recipients are taken from the row
				// unconditionally, so a NULL text column leaves its field null.
				notifications_interval = new Frequency(rs.getInt("notifications_interval"));
				notifications_send = rs.getBoolean("notifications_send");
				notifications_regardless = rs.getBoolean("notifications_regardless");
				notifications_sender = rs.getString("notifications_sender");
				notifications_emails = rs.getString("notifications_emails");
				notifications_language = Language.isLanguageAvailable(rs.getString("notifications_language")) ? rs.getString("notifications_language") : notifications_language;			
				last_send_mail = rs.getTimestamp("last_send_mail") != null ? rs.getTimestamp("last_send_mail") : last_send_mail;
			}
			
			// With no matching row the loop body never runs and every default stands.
			rs.close();
			
		} catch (SQLException e) {
			Log.log("FAILED! loading UM high usage settings");
			Log.logException(e);
		}	
	}
	
    /**
     * Splits the recipient list on ';', so "a;b" gives two entries and an empty list gives one
     * empty entry.
     */
    public String[] getEmails() { 
    	return notifications_emails.split(";");
    } 
}
