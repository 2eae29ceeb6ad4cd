/*
 * Runs as a command-line job that, for one system and client, emails a report of users whose daily
 * tcode hits and dynpro hits reach configured thresholds, and prunes old rows of
 * prd_trace_view_hits. go loads Dashboard_HighUsageSettings and then takes one of two paths:
 * sendMails, or straight to retention cleanup when notifications are off. sendMails checks the
 * sender, the recipients and the interval before createMails works out the period, asks
 * getTableContent for HTML table rows and sends a single mail. The settings object is shared by
 * all steps, and its last_send_mail is refreshed once send returns.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Email;
import cn.EmailContent;
import cn.Log;
import cn.Translator;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import javax.mail.internet.InternetAddress;

class Dashboard_HighUsage {
		
	/**
	 * Builds the command line for starting this job: the standard Java includes from Config
	 * followed by this class's path, with a trailing space before any appended arguments.
	 */
	static String getExecutionString() {
		return Config.getJavaStandardIncludes()+" um/dashboard/Dashboard_HighUsage ";
	}
	
	/**
	 * Expects system and client arguments, which are passed on unchecked to go and end up in every
	 * query.
	 */
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		final String system = myArgs.get("system");
		final String client = myArgs.get("client");

		Log.log("Dashboard_HighUsage starting for "+system+" / "+client);
		
		go(system, client);

		Log.log("Dashboard_HighUsage ending for "+system+" / "+client);
		
		// Database and log are closed only after go returns, so the closing log line above is
		// still written.
		DB.close();
		Log.close();	
	}
		
	private static void go(final String system, final String client) {	
		Log.log("SUBTYPE_HIGH_USAGE starting.");
		Dashboard_HighUsageSettings hus = new Dashboard_HighUsageSettings(system, client);
		
		// Retention cleanup runs on both branches: directly here, and inside sendMails only once
		// the interval is overdue.
		if (hus.notifications_send) {
			sendMails(hus);
		} else {
			Log.log("High Usage mails turned off on " + system + " / " + client);
			retentionUphold(hus);
		}
		
		Log.log("SUBTYPE_HIGH_USAGE DONE.\n");
	}
	
	private static void sendMails(final Dashboard_HighUsageSettings hus) {
		InternetAddress[] emails = Email.convertEmailString(hus.notifications_emails);
		// All three conditions must hold: sending is on, at least one recipient was parsed, and
		// the sender is valid. Otherwise only the current settings are logged.
		if (hus.notifications_send && emails != null && Email.isValidEmail(hus.notifications_sender)) {
			// The Timestamp is turned into a java.sql.Date for the Frequency check, keeping its
			// millisecond value.
			if (hus.notifications_interval.isOverdue(new Date(hus.last_send_mail.getTime()))) {
				Log.log("Receiver emails are: "+hus.notifications_emails);
				createMails(emails, hus);
				Log.log("Send mails is turned on and should be sent.\n");
				// Runs even when createMails returned early without sending, so pruning does not
				// depend on a mail going out.
				retentionUphold(hus);
			} else {
				Log.log("No mails sent. Last mails sent: "
						+ hus.last_send_mail + " - Notification frequency is "
						+ hus.notifications_interval);
			}
			
		} else {
			Log.log("Not sending mails as some settings are invalid for sending emails.\n\tsend mails:\t " + hus.notifications_send + "\n\tfrom mail: \t " + hus.notifications_sender + "\n\tto mails:  \t " + hus.notifications_emails 
					+"\n\tFrequency: \t "+hus.notifications_interval);
		}
	}
	
	private static void createMails(final InternetAddress[] emails, final Dashboard_HighUsageSettings hus) {
		Translator translator = Translator.getInstance(hus.notifications_language);	
		// findTimePeriod must run first, because it sets the period that getPeriodStart and
		// getPeriodEnd then return, derived from the last send time.
		hus.notifications_interval.findTimePeriod(new Date(hus.last_send_mail.getTime()));
		Date date_from = hus.notifications_interval.getPeriodStart();
		Date date_to = hus.notifications_interval.getPeriodEnd();
		String tablecontent = getTableContent(date_from, date_to, hus);
		// Null means the query failed. Returning here skips both the mail and updateLastSentMail,
		// so the same period is tried again on the next run.
		if (tablecontent == null) {
			return;
		}
		
		// These fill the {1} and {2} placeholders of the translated headline, each in yyyy-mm-dd
		// form.
		String[] dates = new String[] {date_from.toString(), date_to.toString()};
		final String headline = translator.getText("High Tcode Activity from {1} to {2}", dates);
		Log.log("Mail headline: "+headline);
		
		// An empty string means the query ran but matched no rows. Without the regardless flag no
		// mail is sent and the timestamp stays unchanged.
		if (tablecontent.length() == 0 && hus.notifications_regardless == false) {
			Log.log("No content for mail. Regardless flag not set. Aborting sending mails.");
			return;
		}
		
		String content = "<h1>" + headline + "</h1>";
		
		if (tablecontent.length() == 0) {
			content += translator.getText("No recorded activity!");
		} else {
			// Header order matches the eight columns selected in getTableContent, which emits one
			// cell per column.
			final String[] headers = new String[] {"Date", "User", "First name", "Last name", "Tcode", "Hits", "Dynpro", "Type" };
			content += EmailContent.makeTableHeader(headers, translator)  + tablecontent + "</table>";
		}
		
		// Appends the thresholds, user filter, row cap and interval in effect, so recipients can
		// see which limits produced the table.
		content += "<br /><br />" + 
				translator.getText("Tcode threshold") + ": " + hus.default_threshold +"<br />" +
				translator.getText("Dynpro threshold") + ": " + hus.default_dynpro +"<br />" +
				translator.getText("User filter") + ": " + hus.default_userfilter + "<br />" +
				translator.getText("Maximum number of rows") + ": " + hus.max_rows + "<br />" + 
				translator.getText("Email interval") + ": "
				+ translator.getText(hus.notifications_interval.toString());
		
		final String subject = "CNS Usage Monitor " + hus.system + "/" + hus.client + ": " + translator.getText("High Tcode Activity");
		final Email mail = new Email(hus.notifications_sender, emails, subject, content);
		mail.send();
		Log.log("Mail sent.");
		
		// Besides storing the timestamp, this reloads every setting from the table, so hus
		// reflects the stored row afterwards.
		hus.updateLastSentMail();
		Log.log("Last sent mail timestamp updated.");
	}
	
	/** get the user tcode activity for the time period. Returns concatenated html string of tablerows (tr), null when the query fails */
	private static String getTableContent(final Date date_from, final Date date_to, final Dashboard_HighUsageSettings hus) {
		Log.log("Getting data for mail from "+date_from+" to "+date_to+".");
		String content = "";
		
		String userfilter = "";
		String userfilterValue = null;
		// A non-empty filter adds two placeholders, and '*' becomes the SQL wildcard '%'. So 'AB*'
		// is matched as LIKE 'AB%' and is also compared for equality with that same value.
		if (hus.default_userfilter != null && !hus.default_userfilter.isEmpty()) {
			userfilterValue = hus.default_userfilter.replace("*", "%");
			userfilter = " AND (user LIKE ? OR user = ?)";
		}		
		
		// The inner query sums hits and dynpro per user, date and tcode within the period. The
		// outer query adds names from um_user, keeps rows that meet both thresholds, sorts the
		// newest date first and caps the count at max_rows. With thresholds 50 and 100, a day with
		// 60 tcode hits but only 90 dynpro hits is dropped.
		final String sql = "SELECT "
				+ "	datatable.date, "
				+ "	datatable.user, "
				+ "	um_user.first_name, "
				+ "	um_user.last_name, "
				+ "	tcode, "
				+ "	tcode_hits_that_day AS hits, "
				+ "	dynpro_hits_that_day AS dynpro, "
				+ "	tasktype FROM ( "
				+ "	SELECT "
				+ "		date, "
				+ "		`system`,"
				+ "        client, "
				+ "        user,"
				+ "        tcode, "
				+ "		tasktype,"
				+ "        SUM(hits) AS tcode_hits_that_day,"
				+ "        SUM(dynpro) AS dynpro_hits_that_day "
				+ "    FROM prd_trace_view_hits "
				+ "	WHERE "
				+ "		hits > 0 AND `system` = ? AND client = ? AND "
				+ "		date >= ? AND date <= ? "
				+ "		"+userfilter+" "
				+ "	GROUP BY user, date, tcode"
				+ "  ) AS datatable "
				+ "LEFT JOIN um_user ON um_user.system = ? AND um_user.client = ? AND um_user.user = datatable.user "
				+ "WHERE "
				+ "	(tcode_hits_that_day >= "+hus.default_threshold+" AND "
				+ "	dynpro_hits_that_day >= "+hus.default_dynpro+") ORDER BY date DESC, tcode_hits_that_day DESC, dynpro_hits_that_day DESC LIMIT "+hus.max_rows+";";

		try {	
			final PreparedStatement stmt = DB.prepareStatement(sql);
			// Placeholders are bound in text order: system, client, from, to, then the two filter
			// values if present, then system and client for the join. Without a filter the join
			// values land at positions 5 and 6; with one they land at 7 and 8.
			int paramIndex = 1;
			stmt.setString(paramIndex++, hus.system);
			stmt.setString(paramIndex++, hus.client);
			stmt.setString(paramIndex++, date_from.toString());
			stmt.setString(paramIndex++, date_to.toString());
			if (userfilterValue != null) {
				stmt.setString(paramIndex++, userfilterValue);
				stmt.setString(paramIndex++, userfilterValue);
			}
			stmt.setString(paramIndex++, hus.system);
			stmt.setString(paramIndex++, hus.client);
			ResultSet rs = stmt.executeQuery();
			
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			int resultTotal = 0;

			while (rs.next()) {
				resultTotal++;
				content += "<tr>";
				int columnIndex;
				for(columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
					int columnType = rsmd.getColumnType(columnIndex);
					// Integer and numeric columns are right-aligned; every other column type uses
					// default alignment.
					if (columnType == Types.INTEGER || columnType == Types.NUMERIC) {
						content += EmailContent.makeTableCell(rs.getString(columnIndex), "text-align:right;");
					} else {
						content += EmailContent.makeTableCell(rs.getString(columnIndex), null);
					}
				}
				content += "</tr>";
			}

			Log.log("Found "+resultTotal+" entries.");

			rs.close();

		} catch (SQLException e) {
			Log.log("FAILED! Dashboard_HighUsage.getTableContent failed to put data into table cells");
			Log.logException(e);
			return null;
		}		
		
		Log.log("Data content created.");		
		return content;
	}
	
	/**
	 * Deletes this system and client's rows of prd_trace_view_hits that are older than retention
	 * days, counted back from the database's current date. A retention of 0 selects every row of
	 * the pair. Ids are fetched first and then removed in one batch of single-row deletes.
	 */
	private static void retentionUphold(final Dashboard_HighUsageSettings hus) {
		Log.log("High Usage data retention for "+hus.system+" / "+hus.client);
		String sql = "";
		if (hus.retention == 0) {
			sql = "SELECT id FROM prd_trace_view_hits WHERE `system` = '"+hus.system+"' AND `client` = '"+hus.client+"';";
		} else {
			sql = "SELECT id FROM prd_trace_view_hits WHERE `system` = '"+hus.system+"' AND `client` = '"+hus.client+"' AND date < DATE_SUB(curdate(), INTERVAL "+hus.retention+" DAY);";
		}
		ResultSet recordsToDelete = DB.getData(sql);
		int noOfRecords = DB.resultSetGetSize(recordsToDelete);
		// Logs the count, for example "120 records older than 60 days".
		Log.log(noOfRecords+" records older than "+hus.retention+" days in prd_trace_view_hits "+hus.system+" / "+hus.client);
		
		if (noOfRecords > 0) { 
			final PreparedStatement delete = DB.prepareStatement("DELETE FROM prd_trace_view_hits WHERE id = ? ;");
			try {
				while (recordsToDelete.next()) {	
					final int recordId = recordsToDelete.getInt(1);
					delete.setInt(1, recordId);			
					delete.addBatch();				
				} 
				// If the batch fails, the exception is logged and nothing else is attempted; rows
				// left behind are selected again on the next run.
				delete.executeBatch();
				recordsToDelete.close();
			} catch (SQLException e) {
				Log.log("FAILED! Dashboard_HighUsage.retentionUphold deleting records.");
				Log.logException(e);
			}						
		}
	}
}
