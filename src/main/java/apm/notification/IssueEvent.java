/*
 * Represents one entry of an issue's event history and reads events from the issue_event table.
 * readEventsForIssue and readSingleEvent run the query and pass each row to rowToEvent. rowToEvent
 * builds the event, including a SapUser made from the row's user, system and client columns. The
 * constructor fetches comment text for comment events. The responsible person is looked up on
 * first request and kept, while the responsible's email and the status text are queried on every
 * call.
 */
package apm.notification;

import cn.DB;
import cn.Log;
import cn.SapUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

class IssueEvent {
	/**
	 * Values stored in the event_type column; the constructor treats TYPE_COMMENT specially.
	 */
	static final int TYPE_CREATE = 1;
	static final int TYPE_CONFIRM = 2;
	static final int TYPE_STATUS = 3;
	static final int TYPE_RESPONSIBLE = 4;
	static final int TYPE_COMMENT = 5;
	static final int TYPE_CREATETASK = 6;
	static final int TYPE_EXECUTETASK = 7;
	static final int TYPE_STATUSTASK = 8;
	static final int TYPE_EXECUTESUBTASK = 9;
	static final int TYPE_LINK = 10;

	final long id;
	final String issueId;
	final Timestamp timestamp;
	final SapUser user;
	final int type;
	/**
	 * Stays null until getResponsible finds a value.
	 */
	private String responsible = null;
	String comment;

	IssueEvent(final long id, final String issueId, final Timestamp timestamp, final SapUser user, final int type) {
		this.id = id;
		this.issueId = issueId;
		this.timestamp = timestamp;
		this.user = user;
		this.type = type;
		// Only comment events carry text, so other types leave comment null.
		if (this.type == IssueEvent.TYPE_COMMENT) {
			comment = DB.getOne("SELECT comment FROM issue_comment WHERE issue_event_id = " + this.id + ";");
		}
	}

	String getResponsible() {
		// A lookup that yields null is not cached, so the query runs again on the next call.
		if (this.responsible == null) {
			this.responsible = IssueEvent.getOneValue("SELECT responsible FROM cehior_auth_header WHERE unikid = ?", this.issueId);
		}
		return this.responsible;
	}

	String getResponsibleEmail() {
		return IssueEvent.getOneValue("SELECT email FROM cehior_auth_resp WHERE responsible = ?", getResponsible());
	}

	/**
	 * Returns the first column of the first row, or null when no row matches or the query fails; a
	 * failure is logged.
	 */
	private static String getOneValue(final String sql, final String param) {
		try (PreparedStatement ps = DB.prepareStatement(sql)) {
			ps.setString(1, param);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (final SQLException e) {
			Log.logException(e);
		}
		return null;
	}

	String getStatusText() {
		return DB.getOne("SELECT * FROM issue_status WHERE issue_event_id = " + this.id);
	}

	/**
	 * Events come newest first. No matching rows or a failed query give an empty array, and a row
	 * that rowToEvent cannot map adds a null element.
	 */
	static IssueEvent[] readEventsForIssue(final String issueId) {
		final ArrayList<IssueEvent> events = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement("SELECT * FROM issue_event WHERE issue_id = ? ORDER BY `timestamp` DESC")) {
			ps.setString(1, issueId);
			final ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				events.add(IssueEvent.rowToEvent(rs));
			}
			rs.close();
		} catch (final SQLException e) {
			Log.log("apm.IssueEvent readEventsForIssue '" + issueId + "' FAILED!");
			Log.logException(e);
		}
		return events.toArray(new IssueEvent[0]);
	}

	/**
	 * Returns null when no event has the id or the query fails.
	 */
	static IssueEvent readSingleEvent(final String eventId) {
		try (PreparedStatement ps = DB.prepareStatement("SELECT * FROM issue_event WHERE id = ? ORDER BY `timestamp`")) {
			ps.setString(1, eventId);
			final ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return IssueEvent.rowToEvent(rs);
			} else {
				Log.log("apm.IssueEvent readSingleEvent FAILED to find issue event with eventId '" + eventId + "'");
			}
			rs.close();
		} catch (final SQLException e) {
			Log.log("apm.IssueEvent readSingleEvent FAILED on eventId '" + eventId + "'");
			Log.logException(e);
		}
		return null;
	}

	private static IssueEvent rowToEvent(final ResultSet rs) {
		try {
			return new IssueEvent(rs.getLong("id"), rs.getString("issue_id"), rs.getTimestamp("timestamp"), new SapUser(rs.getString("user"), rs.getString("system"), rs.getString("client")), rs.getInt("event_type"));
		} catch (final SQLException e) {
			Log.log("IssueEvent rowToEvent FAILED!");
			Log.logException(e);
		}
		return null;
	}
}
