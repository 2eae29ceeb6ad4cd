/*
 * Produces the role-based usage report in one of four groupings chosen by the group parameter: b,
 * u, t or n. populateRows drops and refills a temporary table with the grouping's CREATE TABLE ...
 * SELECT. It then reads the table back in report_id ranges and hands each row to the matching
 * Details class, which writes one CSV line. The Usage built in the constructor supplies the usage
 * figures, and the static counters below derive per-role and per-tcode counts from it. The
 * temporary table is dropped again at the end.
 */
package um.report.rolebased;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.SapUser;
import cn.Tcode;
import cn.Utils;
import cn.fendalix.CSVline;
import cn.fendalix.Spreadsheet;
import cn.rallalin.Task;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import um.Usage;
import um.UsageRole;
import um.report.Parameters;
import um.report.Report;

public class RoleBased extends Report {
	public RoleBased(Task task, Parameters params){
		super(task, params);
		usage = Usage.getInstance(params.system, params.client, params.getFromDate(), params.getToDate());
	}
	/**
	 * Value of the role type column that marks a composite role.
	 */
	protected static final String composite = "C";

	@Override
	protected ArrayList<String> createHeaders(){				
		ArrayList<String> line = new ArrayList<>();
		switch(params.getString("group")) {
		case "b":
			line.add(translator.getText("User"));
			line.add(translator.getText("Role"));
			line.add(translator.getText("Composite"));
			line.add(translator.getText("Tcode"));
			line.add(translator.getText("Days used"));
			break;
		case "u":
			line.add(translator.getText("User"));
			line.add(translator.getText("Role"));
			line.add(translator.getText("Composite"));
			line.add(translator.getText("Tcodes assigned"));
			line.add(translator.getText("Tcodes used"));
			break;
		case "t":
			line.add(translator.getText("Role"));
			line.add(translator.getText("Composite"));
			line.add(translator.getText("Tcode"));
			line.add(translator.getText("Users with role assigned"));
			line.add(translator.getText("Users who have used tcode"));
			break;
		case "n":
			line.add(translator.getText("Role"));
			line.add(translator.getText("Composite"));
			line.add(translator.getText("Users with role assigned"));
			line.add(translator.getText("Users who have used role"));
			line.add(translator.getText("Tcodes assigned"));
			line.add(translator.getText("Tcodes used"));
			break;
		}
		return line;
	}	
	
	@Override
	protected boolean populateRows(CSVline line){		
		boolean notPartial = false;		
		Log.log(Memory.statement("Drop table if exists."));
		// Dropping first lets the grouping's CREATE TABLE succeed when an earlier run left the
		// table behind.
		DB.update("DROP TABLE IF EXISTS `"+ getCSVtable() + "`;");
		
		String statement = "";
		String[] values = {};
		int reportType = 0;
		switch(params.getString("group")) {
		case "b":
			statement = DetailsBoth.getCSVStatement(this);
			reportType = 1;
			break;
		case "u":
			statement = DetailsUser.getCSVStatement(this);
			// Only the per-user statement gets system and client bound here; the other groupings
			// pass no values.
			values = new String[] {params.system, params.client};
			reportType = 2;
			break;
		case "t":
			statement = DetailsTcode.getCSVStatement(this);
			reportType = 3;
			break;
		case "n":
			statement = DetailsNone.getCSVStatement(this);
			reportType = 4;
			break;			
		}
		// For Excel, rows are capped at the requested limit when it is positive and under
		// Spreadsheet.MAX_ROWS, else at 1048576. Other formats apply the limit only when it is
		// positive and otherwise run unlimited.
		if(params.isExcel()) {
			Log.log("Excel limit as minimum.");
			if( params.getLimit() > 0 &&  params.getLimit() < Spreadsheet.MAX_ROWS)
				statement +="LIMIT " + params.getLimit() + ";";
			else
				statement +="LIMIT 1048576;";
		}else if(params.getLimit() > 0)
			statement +="LIMIT " + params.getLimit() + ";";
		else
			Log.log("WARNING!!! NO LIMIT!!!");
		Log.log(Memory.statement("um.report.rolebased.RoleBased move data.\n" + statement));
		// The returned count of rows copied into the table sets the number of portions read below.
		int numberOfRows = DB.updateWithParams(statement, values);
		Log.log(Memory.statement("um.report.rolebased.RoleBased moved " + numberOfRows + " data rows."));

		Log.log(Memory.statement("um.report.rolebased.RoleBased loading all tcodes."));
		Tcode.loadAllTcodes(params.system,params.client);
		
		// Returns false when writing stopped early for memory, file size or an error; the
		// temporary table is dropped afterwards either way.
		notPartial = populateRows(this, line,numberOfRows,reportType);		
		// clean the temp table
		Log.log(Memory.statement("Drop table if exists."));
		DB.update("DROP TABLE IF EXISTS `"+ getCSVtable() + "`;");
		
		Log.log("Time spent loading which users has roles: " + UsageRole.timeSpentLoadingUsers +"ms");
		Log.log("Time spent loading timeSpentLoadingTcodeById: " + Tcode.timeUsedLoadingTcodesById +"ms");
		Log.log("Time spent loading tcodesUsedInRoleByUser: " + timeSpentLoadingtcodesUsedInRoleByUser +"ms");
		Log.log("Time spent finding compositeAssigningRole: " + timeSpentFindingCompositeAssigningRole +"ms");
		
		return notPartial;	
	}

	/**
	 * Appends optional role columns in a fixed order (description, SapStar license, license
	 * category, journal attributes), each only when its flag is set.
	 */
	protected void addRoleSelections(CSVline line, UsageRole role) {
		if(params.getBoolean("addRoleDesc"))
			line.add(role.getDescription());
		if(params.getBoolean("addRoleSapStar"))
			line.add(role.getSapStarLicense(translator)); // translated
		if(params.getBoolean("addCat"))
			line.add(role.getLicenseCategoryName());
		if(params.getBoolean("addRoleAttr"))
			line.add(role.getRoleJournalAttributeOutput());
	}
	
	/**
	 * Reads the temporary table in slices of 50000 report_ids, so one slice's result set is open
	 * at a time. With 120000 rows, portions is 3 and the slices are (0,50000], (50000,100000] and
	 * (100000,120000]; the pass with portion 3 has start 150000 and end 120000 and finds no rows.
	 * Writing stops between rows once memory stays low after a garbage collection or a writer
	 * reports the file full.
	 */
	private static boolean populateRows(RoleBased report, CSVline line, int numberOfRows, int reportType){
		PreparedStatement PS = DB.prepareStatement("SELECT * FROM `"+ report.getCSVtable() + "` WHERE report_id > ? AND report_id <= ?;");
		boolean memoryOK = Memory.ok();
		boolean spaceInFile = true;
		int porSize = 50000;
		int portions = Utils.ceilDivider(numberOfRows,porSize) ;
		report.task.setStatusDetails(report.translator.getText("Writing {1} of {2}", new String[]{"0",numberOfRows+""}));		
		try (PS) {
			long startingTime = System.currentTimeMillis();
			int current = 0;
			for(int portion = 0; portion <= portions && memoryOK && spaceInFile; portion++){
				int start = portion*porSize;
				int end = start + porSize > numberOfRows ? numberOfRows : start + porSize;
				Log.log(Memory.statement("Getting data portion " + portion + " / " + portions
						+", " + start +" < row no <= " + end));
				PS.setInt(1, start);
				PS.setInt(2, end);
				ResultSet rs = PS.executeQuery();
				int numberOfRowsInPortion = end > numberOfRows ? numberOfRows-start : porSize;
				// Because end is capped at numberOfRows, numberOfRowsInPortion is porSize, so
				// progress is reported every 1000 rows or after 30 seconds without a report.
				final int tellPoint = Utils.ceilDivider(numberOfRowsInPortion, 50);
				while(rs.next() &&  memoryOK && spaceInFile){
					// reportType 1 to 4 matches group b, u, t and n as set in the instance
					// populateRows.
					switch(reportType) {
					case 1:
						spaceInFile = DetailsBoth.writeContent(line, report, DetailsBoth.makeData(report,rs));
						break;
					case 2:
						spaceInFile = DetailsUser.writeContent(line, report, DetailsUser.makeData(report,rs));
						break;
					case 3:
						spaceInFile = DetailsTcode.writeContent(line, report, DetailsTcode.makeData(report,rs));
						break;
					case 4:
						spaceInFile = DetailsNone.writeContent(line, report, DetailsNone.makeData(report,rs));
						break;
					}
					current++;
					if(current % tellPoint == 0 || System.currentTimeMillis()-startingTime > 30000) {
						String s = report.translator.getText("Writing {1} of {2}", new String[] {""+current,""+numberOfRows});
						report.task.setStatusDetails(s);
						Log.log(Memory.statement(s));
						startingTime = System.currentTimeMillis();
					}
					// One garbage collection is tried before giving up, so a passing memory peak
					// does not end the report.
					memoryOK = Memory.ok();	
					if(! memoryOK) {
						Memory.garbageCollector();
						memoryOK = Memory.ok();	
					}					
				}
				rs.close();
				String s = report.translator.getText("Writing {1} of {2}", new String[] {""+current,""+numberOfRows});
				report.task.setStatusDetails(s);
				Log.log(Memory.statement(s));
			}
			Log.log(Memory.statement(report.translator.getText("Writing {1} of {2}", new String[] {""+current,""+numberOfRows})));				
		}catch (Exception e){
			Log.log("um.report.rolebased.RoleBased getting data CSV FAILED!");
			Log.logException(e);
			return false;
		}
		if(! memoryOK)
			Log.log("um.report.rolebased.RoleBased STOPPED DUE TO MEMORY LIMITATIONS!");
		if(! spaceInFile)
			Log.log("um.report.rolebased.RoleBased STOPPED DUE TO FILESIZE LIMITATIONS!");		
		return memoryOK && spaceInFile;
	}

	
	/**
	 * Static and never reset, so the total grows across every report run in the same JVM.
	 */
	private static long timeSpentLoadingtcodesUsedInRoleByUser = 0; // debug
	/**
	 * Counts the role's tcodes that the user used on at least one day in the Usage period.
	 */
	protected static int tcodesUsedInRoleByUser(UsageRole role, SapUser user, Usage usage) {
		long startTime = System.currentTimeMillis();
		int count = 0;
		for(Tcode tcode: role.getUMTcodes())
			if(usage.getDaysUsed(user, tcode) > 0)
				count++;
		timeSpentLoadingtcodesUsedInRoleByUser += (System.currentTimeMillis() - startTime);
		return count;
	}

	/**
	 * Counts the role's tcodes used by at least one user holding the role. isUsedTcode is checked
	 * before the per-user days lookup, so a tcode nobody used never reaches getDaysUsed.
	 */
	protected static int tcodesUsedInRoleByUsers(UsageRole role, Usage usage) {
		int count = 0;
		for(Tcode tcode: role.getUMTcodes()) {
			boolean tcodeUsed = false;
			for(SapUser su: role.getUsers())
				if(usage.isUsedTcode(tcode.id) && usage.getDaysUsed(su,tcode) > 0){
					tcodeUsed = true;
					break;
				}
			if(tcodeUsed)
				count++;
		}
		return count;
	}
	
	/**
	 * Counts users of the role who used any of its tcodes; each user's scan stops at the first
	 * used tcode.
	 */
	protected static int usersUsedRole(UsageRole role, Usage usage) {
		int count = 0;
		for(SapUser su: role.getUsers()) {
			boolean userUsedRole = false;
			for(Tcode tcode: role.getUMTcodes())
				if(usage.isUsedTcode(tcode.id) && usage.getDaysUsed(su,tcode) > 0){
					userUsedRole = true;
					break;
				}
			if(userUsedRole)
				count++;
		}
		return count;
	}
	
	/**
	 * Counts users of the role with at least one day on this tcode. It returns 0 without scanning
	 * users when the tcode was not used at all.
	 */
	protected static int usersUsedTcode(UsageRole role, Tcode tcode, Usage usage) {
		int count = 0;
		if(usage.isUsedTcode(tcode.id))
			for(SapUser su: role.getUsers())
				if(usage.getDaysUsed(su,tcode) > 0)
					count++;
		return count;
	}
}
