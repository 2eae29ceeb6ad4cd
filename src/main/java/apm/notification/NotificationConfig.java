/*
 * Loads the notification settings for one system and client pair: the sender, the recipient list
 * and whether notifications are active. Each instance also takes a Translator for the configured
 * fallback language. getBySystemClient has three outcomes: a configured row, an inactive default
 * when no row exists, and null when the query fails.
 */
package apm.notification;

import cn.Config;
import cn.DB;
import cn.Log;
import cn.Translator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class NotificationConfig {
	final String system;
	final String client;
	final String from;
	final String[] toList;
	final boolean active;
	final Translator translator;

	NotificationConfig(final String system, final String client, final String from, final String[] toList, final boolean active) {
		this.system = system;
		this.client = client;
		this.from = from;
		this.toList = toList;
		this.active = active;
		this.translator = Translator.getInstance(Config.getFallbackLanguageISO());
	}

	static NotificationConfig getBySystemClient(final String system, final String client) {
		NotificationConfig cfg = null;
		try (PreparedStatement ps = DB.prepareStatement("SELECT * FROM config_issue_notification WHERE `system` = ? AND `client` = ?")) {
			ps.setString(1, system);
			ps.setString(2, client);
			final ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				// toList is split on commas without trimming, so "x, y" yields "x" and " y".
				cfg = new NotificationConfig(system, client, rs.getString("from"), rs.getString("toList").split(","), rs.getBoolean("active"));
			} else {
				// A missing row means notifications are off, with no sender or recipients.
				cfg = new NotificationConfig(system, client, null, null, false);
			}
			rs.close();
		} catch (final SQLException e) {
			Log.log("IssueNotificationConfig getBySystemClient FAILED!");
			Log.logException(e);
		}
		return cfg;
	}
}
