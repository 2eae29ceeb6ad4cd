/*
 * Processes the queue of pending issue notifications in one pass. For each queued row it finds the
 * issue's system and client in the header table and loads that pair's NotificationConfig. When the
 * config is active, it reads the queued event and sends a confirm, status or responsible
 * notification according to the event type. Handled rows are deleted together once the whole queue
 * has been read. If reading the queue fails, schedule returns false and deletes nothing.
 */
package apm.notification;

import cn.DB;
import cn.Log;
import cn.SapUser;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class Scheduler {

	public static boolean schedule() {
		Log.log("Starting APM scheduling.");
		Log.log("Starting to process que (APM_Notification_Issue::processQueue)");
		final ArrayList<String> ids = new ArrayList<>();
		final ResultSet rs = DB.getData("SELECT * FROM queue_issue_notification;");
		try {
			while (rs.next()) {
				final String unikid = rs.getString("issue_guid");
				final NotificationConfig config = Scheduler.getConfig(unikid);
				if (config == null) {
					// A failed config lookup leaves the row queued for the next run.
					continue;
				}
				// An inactive config sends nothing, but its row is still collected for deletion.
				if (config.active) {
					final IssueEvent event = IssueEvent.readSingleEvent(rs.getString("issue_event_id"));
					switch (event.type) {
						case IssueEvent.TYPE_CONFIRM:
							Log.log("apm.Scheduler schedule found a CONFIRM event.");
							Notifications.sendConfirm(event, config);
							break;
						case IssueEvent.TYPE_STATUS:
							Log.log("apm.Scheduler schedule found a STATUS event.");
							Notifications.sendStatus(event, config);
							break;
						case IssueEvent.TYPE_RESPONSIBLE:
							Log.log("apm.Scheduler schedule found a RESPONSIBLE event.");
							Notifications.sendResponsible(event, config);
							break;
						// Other event types are logged and dequeued without a notification.
						default:
							Log.log("apm.Scheduler had an event type not relevant for notification, type: '" + event.type + "' unikid: '" + unikid + "'");
							break;
					}
				}
				ids.add(rs.getString("id"));
			}
			rs.close();
		} catch (final SQLException e) {
			Log.log("apm.Scheduler schedule failed while sending mails in schedule()");
			Log.logException(e);
			// Returns before the delete, so every queued row, including ones already sent in this
			// run, remains for the next run.
			return false;
		}
		Log.log(ids.size() + " notification(s) processed");
		if (ids.size() > 0) {
			// The ids are joined into the IN list, so ids 3 and 7 give "3,7".
			final String idstring = String.join(",", ids.toArray(Utils.EMPTYSTRINGARRAY));
			DB.update("DELETE FROM queue_issue_notification WHERE id IN (" + idstring + ");");
			Log.log("Deleted processed que items.");
		}
		Log.log("APM scheduling done!");
		return true;
	}

	private static NotificationConfig getConfig(final String unikid) {
		final SapUser su = Scheduler.getSapUser(unikid);
		// An issue without a header row has no system to notify, so its entry counts as inactive.
		return su == null ? new NotificationConfig(null, null, null, null, false) : NotificationConfig.getBySystemClient(su.system, su.client);
	}

	/**
	 * Returns null when the issue has no header row or the query fails; getConfig turns a null
	 * user into an inactive config.
	 */
	private static SapUser getSapUser(final String unikid) {
		SapUser sapUser = null;
		try (PreparedStatement ps = DB.prepareStatement("SELECT `user`, `system`, `client` FROM cehior_auth_header WHERE unikid = ?")) {
			ps.setString(1, unikid);
			final ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				sapUser = new SapUser(rs.getString("user"), rs.getString("system"), rs.getString("client"));
			} else {
				Log.log("apm.Scheduler getSapUser FAILED! Could not find issue with id '" + unikid + "'");
			}
			rs.close();
		} catch (final SQLException e) {
			Log.log("apm.Scheduler getSapUser ResultSet FAILED!");
			Log.logException(e);
		}
		return sapUser;
	}
}
