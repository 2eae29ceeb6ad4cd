/*
 * Collects what is known about one issue, keyed by its unikid, from three tables: the header row,
 * the su53 text lines and the authorization object field values. getIssueDetails runs the three
 * queries in that order and always returns an object. Fields it could not fill stay null, and on a
 * SQL error the remaining queries are skipped and the error is logged.
 */
package apm.notification;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

class IssueDetails {

	String unikid;
	String serialNo;
	String user;
	String firstname;
	String lastname;
	String userText;
	String description;
	String tcode;
	String su53Text;
	String object;
	/**
	 * Maps a field name to its value from the object value rows; a repeated field name keeps the
	 * last row's value.
	 */
	HashMap<String, String> fields = new HashMap<>();

	private IssueDetails() {
	}

	static IssueDetails getIssueDetails(final String unikid) {
		final IssueDetails d = new IssueDetails();
		d.unikid = unikid;
		PreparedStatement ps = null;
		try {
			ps = DB.prepareStatement("SELECT serial_no, user, fornavn, efternavn, tcode, description FROM cehior_auth_header WHERE unikid = ?");
			ps.setString(1, unikid);
			ResultSet res = ps.executeQuery();
			// Only the first header row is read; without one, the header fields stay null.
			if (res.next()) {
				d.serialNo = res.getString("serial_no");
				d.user = res.getString("user");
				d.firstname = res.getString("fornavn");
				d.lastname = res.getString("efternavn");
				d.userText = res.getString("description");
				d.tcode = res.getString("tcode");
			}
			res.close();
			ps.close();

			final StringBuilder sb = new StringBuilder();
			ps = DB.prepareStatement("SELECT text FROM cehior_auth_su53 WHERE unikid = ?");
			ps.setString(1, unikid);
			res = ps.executeQuery();
			// Every line is followed by CRLF, so rows a and b give a CRLF b CRLF, and no rows give
			// an empty string.
			while (res.next()) {
				sb.append(res.getString("text") + "\r\n");
			}
			d.su53Text = sb.toString();
			res.close();
			ps.close();

			ps = DB.prepareStatement("SELECT object, felt, value FROM cehior_auth_obj_value WHERE unikid = ?");
			ps.setString(1, unikid);
			res = ps.executeQuery();
			while (res.next()) {
				// Overwritten on every row, so object ends as the last row's object.
				d.object = res.getString("object");
				d.fields.put(res.getString("felt"), res.getString("value"));
			}
			res.close();
			ps.close();

		} catch (final SQLException e) {
			Log.log("apm.IssueDetails getIssueDetails FAILED for unikid '" + unikid + "'");
			Log.logException(e);
		} finally {
			// Closes the statement still open when a query failed; under JDBC, closing a statement
			// that is already closed has no effect.
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (final SQLException e) {
				Log.logException(e);
			}
		}
		return d;
	}
}
