/*
 * Builds a spreadsheet of preventive check records for one system and client, driven by
 * command-line arguments and a URL-encoded filter set, and exits with status 0 when every row fit
 * or 2 when the sheet ran out of rows. main picks the output path and translator from the filters,
 * then createFile writes headers and runs the query from getStatement, whose WHERE clause comes
 * from getStatementFilter. The query binds system and client as its first two parameters, matching
 * the first condition getStatementFilter adds, so that condition must stay first and be the only
 * placeholder.
 */
package ac.report;

import ac.report.tools.PreventiveCheckDetails;
import ac.report.tools.WorkflowUtils;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.TaskParameters;
import cn.Translator;
import cn.Utils;
import cn.fendalix.Spreadsheet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class PreventiveCheckLog {

	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		// Parse incoming arguments
		final String system=myArgs.get("system");
		final String client=myArgs.get("client");
		final String rawfilter=myArgs.get("filter");
		Log.log(rawfilter);
		// The filter argument is URL-decoded before parsing; without it, filters is null.
		final TaskParameters filters=rawfilter!=null?new TaskParameters(Utils.decodeUrlValue(rawfilter)):null;
		// The filename taken from the filters is placed under the configured report path.
		final String filename=Config.getReportPath()+filters.getString("filename"); // filters has filename!
		Translator translator=Translator.getInstance(filters.getString("language"));
		Log.log("Starting preventive check log report for "+system+" / "+client+" "+filename+" with the params "+filters.toString());
		// createFile returns false once the spreadsheet refused a row, meaning the output is
		// partial.
		boolean notPartial=createFile(system, client, filters, filename, translator);
		Log.log("Ending preventive check log report for "+system+" / "+client+" "+filename);
		// Close database and log
		DB.close();
		Log.close();
		// Exit status 2 tells the caller the report was cut short.
		if (notPartial)
			System.exit(0);
		else
			System.exit(2);

	}
	
	// min and max date are YYYY-MM-DD
	// if both are set, we define a range
	// if only one is set, min or max, we define a single date

	private static boolean createFile(String system, String client, TaskParameters filters, String filename, Translator translator) {
		// Only the presence of filterDetails matters; its value is not read.
		boolean details=filters!=null?filters.isSet("filterDetails"):false;
		if (details) Log.log("Starting preventive check log report with details.");
		else Log.log("Starting preventive check log report with NO details.");
		// The header set fixes the column count, 11 with details and 8 without; each excelLine
		// below must keep the same order and length, and headers.length also bounds the autofilter
		// and autosizing.
		final String[] headers=details
				?new String[]{
						"Timestamp", "Admin", "Completed", 
						"Action", "Action time", "Status", 
						"Approved", "Risk ID", "Risk", "Username", "Approvers" }
				:new String[]{
						"Timestamp", "Admin", "Completed", 
						"Action", "Action time", "Status", 
						"Username", "Approvers" };
		Spreadsheet excel=new Spreadsheet(translator);
		excel.addSheet("Data");
		excel.writeHeaders(headers);
		String statement=getStatement(system, client, filters, details);
		Log.log("Getting data from:\n"+statement);
		boolean moreRowsAvailable=true;
		try {
			PreparedStatement ps=DB.prepareStatement(statement);
			// Only these two placeholders exist; every other filter value is inlined as an escaped
			// literal.
			ps.setString(1, system);
			ps.setString(2, client);
			ResultSet rs=ps.executeQuery();
			// Rows stop being read once writeRow has reported the sheet as full.
			while (rs.next()&&moreRowsAvailable) {
				String handle=rs.getString("handle");
				// A null action becomes an empty string so the equals checks below work.
				String action=rs.getString("action")!=null?rs.getString("action"):"";
				// Workflow status is looked up only for workflow actions; other rows leave Status
				// empty.
				String status=action.equals("workflow")?translator.getText(WorkflowUtils.getStatusText(WorkflowUtils.getStatus(handle))):"";
				if (details) {
					// With details, each detail entry of a handle becomes its own row repeating
					// the record columns; a null result writes nothing for that record.
					PreventiveCheckDetails[] pcds=PreventiveCheckDetails.getPreventiveCheckDetails(handle, system, client);
					if (pcds!=null)
						for (PreventiveCheckDetails pcd:pcds) {
							// The Approved cell is empty for non-workflow actions and otherwise a
							// translated Yes or No.
							String[] excelLine={
									rs.getString("timestamp"), rs.getString("username"), rs.getString("analysis_complete"),
									translator.getText(action), rs.getString("action_ts"), status,
									!action.equals("workflow")?"":pcd.approved?translator.getText("Yes"):translator.getText("No"), pcd.risk_ids, pcd.risks, pcd.usernames, pcd.approvers
							};
							// Stops writing further detail rows of this record once the sheet is
							// full.
							if (moreRowsAvailable)
								moreRowsAvailable=excel.writeRow(excelLine);
						}
				} else { // no details
					// Without details, one summary per handle yields exactly one row.
					PreventiveCheckDetails pcd=PreventiveCheckDetails.getPreventiveCheckDetailsSummary(handle, system, client);
							String[] excelLine={
									rs.getString("timestamp"), rs.getString("username"), rs.getString("analysis_complete"),
									translator.getText(action), rs.getString("action_ts"), status,
									pcd.usernames, pcd.approvers
							};
							if (moreRowsAvailable)
								moreRowsAvailable=excel.writeRow(excelLine);
				}
			} // while ResultSet rs is next and more rows are available in Excel
			rs.close();
		} catch (SQLException e) {
			Log.log("documents.ac.PreventiveCheckLog was not able to work with results.");
			Log.logException(e);
		}
		// A closing note row is added after the data so the reader can see the list was cut.
		if (!moreRowsAvailable) {
			Log.log("documents.ac.PreventiveCheckLog ran out of space in Excel file - results are partial.");
			excel.writeRow(new String[] { "There may be more results that cannot be shown due to Excel limitations." });
		}
		Log.log("documents.ac.PreventiveCheckLog Adding autofilter");
		excel.addAutoFilter(headers.length);
		Log.log("documents.ac.PreventiveCheckLog Autosize columns");
		excel.autoSizeAllColumns(headers.length);
		excel.save(filename);
		return moreRowsAvailable;
	}
	
	// we expect format YYYY-MM-DD
	private static String getStatement(String system, String client, TaskParameters filters, boolean details) {
		// The filter is built first because it must come after the JOIN clause added below.
		String filter=getStatementFilter(system, client, filters);
		Log.log("ac.report.documents.PreventiveCheckLog getStatement filter: "+filter);
		// DISTINCT applies to the whole selected row; the parentheses only wrap the first column.
		String statement="SELECT DISTINCT(sod_preventive_check.handle),\n"+
				"sod_preventive_check.timestamp,\n"+
				"sod_preventive_check.system,\n"+
				"sod_preventive_check.client,\n"+
				"sod_preventive_check.username,\n"+
				"sod_preventive_check.analysis_complete,\n"+
				"sod_preventive_check.action,\n"+
				"sod_preventive_check.action_ts,\n"+
				"sod_preventive_check.assignments_json \n"+
				"FROM sod_preventive_check ";
		// RIGHT JOIN by default, LEFT JOIN when all entries are to be shown
		String spcv=quoteIdentifier(getTablenameViolation(system, client));
		// RIGHT JOIN is the default; filterShowOnly equal to "all" in any case switches to LEFT
		// JOIN so checks without a matching violation row are kept.
		String join="\nRIGHT ";
		if (filters!=null&&filters.isSet("filterShowOnly")&&filters.getString("filterShowOnly").equalsIgnoreCase("all"))
			join="\nLEFT ";
		statement+=join+"JOIN "+spcv+" ON "+spcv+".handle = sod_preventive_check.handle \n";
		// The LIMIT equals the row maximum of an xlsx worksheet.
		return statement+
				filter+
				"ORDER BY timestamp DESC\n"+
				"LIMIT 1048576;";
	}
	
	// users & approvers from filterUser & filterApprover support wildcards (*)
	// strings must be escaped
	private static String getStatementFilter(String system, String client, TaskParameters filters) {
		// Each entry is one condition; they are joined with AND behind a single WHERE.
		ArrayList<String> filter=new ArrayList<String>();
		filter.add("sod_preventive_check.system = ? AND sod_preventive_check.client = ? \n");
		if (filters!=null) {
			Log.log("ac.report.documents.PreventiveCheckLog getStatementFilter data: "+filters.toString());
			String spcv=quoteIdentifier(getTablenameViolation(system, client));
			// With only one date set, the range covers that single day, e.g. only From gives
			// BETWEEN 'From 00:00:00' AND 'From 23:59:59'.
			if (filters.isSet("filterDateFrom") || filters.isSet("filterDateTo")) {
				if (filters.isSet("filterDateFrom") && filters.isSet("filterDateTo")) // BETWEEN
							filter.add("sod_preventive_check.timestamp BETWEEN '"+escapeSql(filters.getString("filterDateFrom"))+" 00:00:00' AND '"+escapeSql(filters.getString("filterDateTo"))+" 23:59:59' \n");
						else {
							if (filters.isSet("filterDateFrom")) // single one
								filter.add("sod_preventive_check.timestamp BETWEEN '"+escapeSql(filters.getString("filterDateFrom"))+" 00:00:00' AND '"+escapeSql(filters.getString("filterDateFrom"))+" 23:59:59' \n");
							else // it must be filterDateTo
								filter.add("sod_preventive_check.timestamp BETWEEN '"+escapeSql(filters.getString("filterDateTo"))+" 00:00:00' AND '"+escapeSql(filters.getString("filterDateTo"))+" 23:59:59' \n");
						}
					}
			if (filters.isSet("filterUser")) {
				// Escaping runs before * becomes %, so "AB*" yields LIKE '%"username":"AB%"%',
				// matching a username pair inside the JSON text.
				String user=escapeSql(filters.getString("filterUser")).replace("*","%");
				filter.add("sod_preventive_check.assignments_json LIKE '%\"username\":\""+user+"\"%' \n");
			}
			if (filters.isSet("filterApprover")) {
				String approver=escapeSql(filters.getString("filterApprover")).replace("*","%");
				// The approver is wrapped in % on both sides, so any substring matches.
				filter.add(spcv+".approver LIKE '%"+approver+"%' \n");
			}
			if (filters.isSet("filterAdmin")) {
				String admin=escapeSql(filters.getString("filterAdmin")).replace("*","%");
				// No % is added here, so the admin must match exactly unless the value contains *.
				filter.add("sod_preventive_check.username LIKE '"+admin+"' \n");
			}
			// "all" in any case disables the action condition.
			if (filters.isSet("filterAction") && 
				!filters.getString("filterAction").equalsIgnoreCase("all")) 
				filter.add("sod_preventive_check.action = '"+escapeSql(filters.getString("filterAction"))+"' \n");
			// A missing filterShowOnly acts like newRisks: keep records whose JSON marks an
			// assignment as new (true or empty string) and whose violation type is not 'pre'.
			if (!filters.isSet("filterShowOnly")
					|| filters.getString("filterShowOnly").equalsIgnoreCase("newRisks")) {
				filter.add("(sod_preventive_check.assignments_json LIKE '%\"new\":true%' OR sod_preventive_check.assignments_json LIKE '%\"new\":\"\"%' ) AND "+spcv+".type <> 'pre' \n");
			}
		}
		if (filter.size()>0) 
			return "WHERE "+String.join(" AND ",filter.toArray(Utils.EMPTYSTRINGARRAY))+"\n";
		else return "";
	}
	
	// escapes backslashes and single quotes for use inside a quoted SQL string literal
	private static String escapeSql(String value) {
		if (value==null) return null;
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: a'b becomes a\'b.
		return value.replace("\\","\\\\").replace("'","\\'");
	}
	
	// wraps a table name in backticks for use as an SQL identifier
	private static String quoteIdentifier(String name) {
		// Embedded backticks are doubled: a`b becomes `a``b`.
		return "`"+name.replace("`","``")+"`";
	}
	
	// links the two tables to have access to BOTH AC (assignments_json) and violation details (approvers)
	public static String getTablenameViolation(String system, String client) {
		// System and client are lowercased, e.g. "ABC" and "100" give
		// sod_preventive_check_violation_abc_100.
		return "sod_preventive_check_violation_"+system.toLowerCase()+"_"+client.toLowerCase();
	}

}
