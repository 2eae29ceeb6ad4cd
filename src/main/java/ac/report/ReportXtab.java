/*
 * Writes a user-by-risk compliance matrix as one xlsx file per active language, from the legacy
 * violation table of one system and client. go gathers the risks with their violation counts
 * (getRules), the groups (getGroups) and one row per user (createUserInformation, fed by getUsers)
 * once, then for every available language deletes the old file and, if the dashboard settings
 * activate that language, writes a group row with column spans, a rule-name row, a totals row, a
 * blank row and the user rows. The span each Group carries is set in go while walking the risks
 * and is then read both for the group row and by applyColors to color columns group by group.
 */
package ac.report;

import ac.dashboard.DashboardUserSettings;
import ac.dashboard.ViolationLegacy;
import ac.risk.Group;
import ac.risk.Risk;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Language;
import cn.Log;
import cn.Memory;
import cn.SapUser;
import cn.Translator;
import cn.Utils;
import cn.fendalix.SpanData;
import cn.fendalix.Spreadsheet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFRow;

public class ReportXtab {

	/**
	 * Reads system and client, runs the report, then closes the database and the log.
	 */
	public static void main(String[] args) {
		Arguments myArgs=Arguments.handle(args);
		// Parse incoming arguments
				final String system=myArgs.get("system");
				final String client=myArgs.get("client");
				Log.log("Starting dashboard X tab report for "+system+" / "+client);
				go(system, client);
				Log.log("Ending dashboard X tab report for "+system+" / "+client);
				// Close database and log
				DB.close();
				Log.close();

	}
	
	private static void go(String system, String client) {
		Log.log("Getting groups, rules and totals");
		Risk[] affectedRules=getRules(system, client);
		Group[] groups=getGroups(system, client);
		ArrayList<String> rulesLine=new ArrayList<String>();
		rulesLine.add("User");
		rulesLine.add("Total");
		ArrayList<String> firstLine=new ArrayList<String>();
		firstLine.add("Total");
		firstLine.add("");
		// total collects the sum of all rule counts for the Total cell.
		int total=0;
		Group currentGroup=null;
		int currentGroupId=-1;
		int currentSpan=1;
		// Span counting relies on rules of one group being adjacent; e.g. rules in groups A, A, B:
		// the first rule resets the counter to 0, the second raises it to 1, the third raises it
		// to 2, stores A.span=2 and resets it; after the loop B.span becomes 0+1=1.
		for (Risk affectedRule:affectedRules) {
			rulesLine.add(affectedRule.signature+" "+affectedRule.name);
			firstLine.add(affectedRule.count+"");
			total+=affectedRule.count;
			currentSpan++;
			if (currentGroupId!=affectedRule.group_id) {
				if (currentGroupId>-1)
					currentGroup.span=currentSpan;
				currentSpan=0;
				currentGroup=affectedRule.getGroup();
				currentGroupId=affectedRule.group_id;
			}
		}
		// The last group never meets a group change, so its span is set here; +1 because its first
		// rule reset the counter to 0.
		if (currentSpan>=0&&currentGroup!=null)
			currentGroup.span=currentSpan+1;
		// Index 1 held an empty placeholder until the grand total was known.
		firstLine.set(1,""+total);
		Log.log(affectedRules.length+" rules in "+groups.length+" groups with a total of "+total+" violations");
		
		// User rows are built once and reused for every language.
		String[][] userLines=createUserInformation(system, client, affectedRules);
		
		String[] ruleLine=rulesLine.toArray(Utils.EMPTYSTRINGARRAY);
		String[] totalLine=firstLine.toArray(Utils.EMPTYSTRINGARRAY);
		
		DashboardUserSettings dus=new DashboardUserSettings(system, client);
		
		Language[] languages=Language.getAvailableLanguages();
		for (Language language:languages) {
			String filename=getFilename(system, client, language.isoString);
			File fd = new File(filename);
			try {
				// The old file is removed for every language, so an inactive language ends with no
				// file.
				if (Files.deleteIfExists(fd.toPath()))
					Log.log(Memory.statement("Deleted "+filename));
				else
					Log.log(Memory.statement("Did not find "+filename+" to delete."));
			} catch (IOException e) {
				Log.log("ReportXtab deleteOldDocument FAILED on "+filename);
				Log.logException(e);
			}
			if (dus.isLanguageActive(language.isoString)) {
				Translator translator=Translator.getInstance(language.isoString);
				Log.log(Memory.statement("Translating to "+language.title));
				// Entry 0 spans two columns, covering User and Total.
				SpanData[] translatedGroups=new SpanData[groups.length+1];
				translatedGroups[0]=new SpanData("", 2);
				for (int i=0;i<groups.length;i++) {
					Group g=groups[i];
					// Only the name of group id 0 is translated, and only for languages other than
					// English.
					if (g.id==0&&!(language.isoString.equalsIgnoreCase("en"))) {
						translatedGroups[i+1]=new SpanData(translator.getText(g.name), g.span);
					} else {
						translatedGroups[i+1]=new SpanData(g.name, g.span);
					}
				}
				// Copies keep the shared arrays untranslated for the next language.
				String[] translatedRules=ruleLine.clone();
				String[] translatedFirstLine=totalLine.clone();
				if (!language.isoString.equalsIgnoreCase("en")) {
					// Only the User, Total and first-row Total labels are translated; rule names
					// and counts stay as they are.
					translatedRules[0]=translator.getText(ruleLine[0]);
					translatedRules[1]=translator.getText(ruleLine[1]);
					translatedFirstLine[0]=translator.getText(totalLine[0]);
				}
				Log.log(Memory.statement("Creating User Compliance Matrix in "+language.title));
				Spreadsheet excelFile=new Spreadsheet(translator);
				excelFile.addSheet("Compliance Matrix");
				excelFile.writeRowSpan(translatedGroups);
				excelFile.writeRowVertically(translatedRules);
				excelFile.writeRowBold(translatedFirstLine);
				Log.log(Memory.statement("Adding auto-size column."));
				// Column 0 is skipped here and given a fixed width instead; 8192 is in units of
				// 1/256 character, about 32 characters.
				for (int i=1;i<translatedFirstLine.length;i++) {
					excelFile.getActiveSheet().autoSizeColumn(i);
				}
				excelFile.getActiveSheet().setColumnWidth(0, 8192);
				// Rows 0 to 2 hold groups, rules and totals; this empty row puts the first user at
				// row index 4.
				excelFile.writeRow(Utils.EMPTYSTRINGARRAY);
				Log.log(Memory.statement("Adding user information."));
				for (String[] line:userLines) {
					excelFile.writeRow(line);
				}
				// after all lines are written, create the autofilter from the fourth row on
				Log.log(Memory.statement("Adding auto-filter."));
				int lastColumnIndex=rulesLine.size();
				int lastRowIndex=excelFile.getCurrentRowIndex();
				excelFile.setAutoFilter(0, 3, lastColumnIndex, lastRowIndex);
				Log.log(Memory.statement("Adding fill colors."));
				// Colors are applied last because applyColors styles only cells that already
				// exist.
				applyColors(translatedGroups, excelFile);
				Log.log(Memory.statement("Saving file to "+filename));
				excelFile.save(filename);
			}
		}
		Log.log(Memory.statement("User Compliance Matrix done."));
	}
	
	/**
	 * Styles row 0 and every row from index 3 on, leaving the rule and total rows plain; the first
	 * span (User and Total) stays unstyled and later spans alternate light blue and grey starting
	 * with blue. In row 0 each span takes one cell, and the color flips only when a cell was
	 * found. In data rows each span consumes columnSpan cells and the color flips per span even
	 * when cells ran out, so spans [2,3,1] give columns 0-1 plain, 2-4 blue and 5 grey.
	 */
	private static void applyColors(SpanData[] spanData, Spreadsheet excelFile) {
		
		// the two colors alternating per group
		final CellStyle colors1 = excelFile.createCellStyle();
		colors1.setFillForegroundColor(IndexedColors.LIGHT_BLUE.getIndex());
		colors1.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		colors1.setAlignment(HorizontalAlignment.CENTER);
		final CellStyle colors2 = excelFile.createCellStyle();
		colors2.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		colors2.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		colors2.setAlignment(HorizontalAlignment.CENTER);

		Iterator<Row> rowIterator = excelFile.getActiveSheet().iterator();
		int currentRow=0;
		while (rowIterator.hasNext()) {
		    XSSFRow row = (XSSFRow) rowIterator.next();
		    Iterator<Cell> cellIterator = row.cellIterator();
		    // FIRST ROW GROUPS
		    if (currentRow==0) { // SPANDATA 
		    	boolean useColors1=true;
			    for (int i=0;i<spanData.length;i++) { // per span in spandata
			    	if (cellIterator.hasNext()) {
			    		Cell cell=cellIterator.next();
			    		if (i>0) { // not for the first one
			    			if (useColors1) cell.setCellStyle(colors1);
		    				else cell.setCellStyle(colors2);
			    		} // not for the header
			    		// change useColors1 only if there was a cell
			    		useColors1=!useColors1;
			    	}
			    } // for each SpanData
		    } // currentRow is 0
		    // SECOND ROW RULES and THIRD ROW TOTALS - no styles applied
		    // COLORS FROM THE 4th ROW
		    else if (currentRow>=3) {
				boolean useColors1=true;
			    for (int i=0;i<spanData.length;i++) { // per span in spandata
			    	SpanData sd=spanData[i];
			    	for (int j=0;j<sd.columnSpan;j++) // we look how many cells we need to pass
			    		if (cellIterator.hasNext()) {
			    			Cell cell=cellIterator.next();
			    			if (i>0) { // not for the first one
			    				if (useColors1) cell.setCellStyle(colors1);
			    				else cell.setCellStyle(colors2);
			    			} // not for the header
			    		}
			    	useColors1=!useColors1;
				} // for all SpanData
		    }	    	
			currentRow++;
		}
	}
	
	// for all users get each rule with the approved value
	// all should be arraylists, will convert into the perfect arrays at the end
	private static String[][] createUserInformation(String system, String client, Risk[] affectedRules) {
		// Each row holds "username, first last", the user's violation count and then one cell per
		// risk in the order of affectedRules, so it lines up with the rule header: "A" approved,
		// "X" not approved, empty when the user has no entry for that risk.
		ArrayList<String[]> lines=new ArrayList<String[]>();
		Log.log("Getting user information.");
		SapUser[] users=getUsers(system, client);
		Log.log("Found "+users.length+" users.");
		String legacyTable=quoteIdentifier(ViolationLegacy.getLegacyTableName(system, client));
		PreparedStatement psUD=DB.prepareStatement("SELECT `user_id`, `risk_id` AS `myid`, "+legacyTable+".approved FROM "+legacyTable+" WHERE `user_id` = ? ;");
		int count=0;
		// Progress is logged about 25 times in all; e.g. 100 users give a limit of 4, one log line
		// per 4 users.
		int limit=Utils.ceilDivider(users.length, 25);
		for (SapUser user:users) {
			// get user details on risks into a hashmap here
			ArrayList<String> line=new ArrayList<String>();
			line.add(user.username+", "+user.getFirstName()+" "+user.getLastName());
			line.add(user.count+"");
			// first the user and then each affected rule for the user
			HashMap<Integer,String> userRiskDetails=new HashMap<Integer,String>();
			try {
				// The same prepared statement is reused per user and closed once after the loop.
				psUD.setInt(1, user.getId());
				ResultSet ud=psUD.executeQuery();
				while (ud.next()) {
					// If a user has several rows for one risk, the last one read decides the cell.
					userRiskDetails.put(ud.getInt("myid"), (ud.getBoolean("approved")?"A":"X"));
				}
				ud.close();
			} catch (SQLException e) {
				Log.log("ReportXtab failed to get user violation details.");
				Log.logException(e);
			}
			// now start cross-tabbing
			for (Risk affectedRule:affectedRules) {
				line.add(userRiskDetails.containsKey(affectedRule.id)?userRiskDetails.get(affectedRule.id):"");
			}
			// now move into lines for Excel
			lines.add(line.toArray(Utils.EMPTYSTRINGARRAY));
			count++;
			if (count%limit==0)
				Log.log(Memory.statement("Data lines for "+count+" users created."));
		}
		try {
			psUD.close();
		} catch (SQLException e) {
			Log.logException(e);
		}
		Log.log(Memory.statement("Data lines for "+count+" users created."));
		return lines.toArray(new String[0][0]);
	}
	
	/**
	 * Returns one Group for each group that has violations, ordered by group name and then id.
	 */
	private static Group[] getGroups(String system, String client) {
		String legacyTable=quoteIdentifier(ViolationLegacy.getLegacyTableName(system, client));
		String sql="SELECT DISTINCT(group_id) AS `myid`, sod_group.name AS `group` FROM "+legacyTable+" JOIN sod_rule ON sod_rule.id = "+legacyTable+".risk_id JOIN sod_group ON sod_group.id = sod_rule.group_id ORDER BY `group` ASC, `myid` ASC;";
		int[] group_ids=DB.getOneNumberColumn(sql);
		Log.log("Found "+group_ids.length+" groups.");
		Group[] result=new Group[group_ids.length];
		int i=0;
		for (int group_id:group_ids)
			result[i++]=Group.getById(group_id);
		return result;
	}
	
	/**
	 * Returns each risk that has violations, ordered by group name and then risk id so rules of
	 * one group are adjacent, as the span counting in go needs; each risk's count is its number of
	 * rows in the legacy table, read with one reused statement.
	 */
	private static Risk[] getRules(String system, String client) {
		String legacyTable=quoteIdentifier(ViolationLegacy.getLegacyTableName(system, client));
		PreparedStatement getCount=DB.prepareStatement("SELECT COUNT(risk_id) AS `total` FROM "+legacyTable+" WHERE risk_id = ? ;");
		String sql="SELECT DISTINCT(risk_id) AS `myid`, sod_group.name AS `group` FROM "+legacyTable+" JOIN sod_rule ON sod_rule.id = "+legacyTable+".risk_id JOIN sod_group ON sod_group.id = sod_rule.group_id ORDER BY `group` ASC, `myid` ASC;";
		int[] risk_ids=DB.getOneNumberColumn(sql);
		Log.log(Memory.statement("Found "+risk_ids.length+" rules."));
		Risk[] result=new Risk[risk_ids.length];
		int i=0;
		for (int risk_id:risk_ids) {
			Risk risk=Risk.getById(risk_id);
			try {
				getCount.setInt(1, risk_id);
			} catch (SQLException e) {
				Log.log("Setting risk_id in getCount statement failed for "+risk_id);
				Log.logException(e);
			}
			risk.count=DB.preparedStatementGetCount(getCount);
			result[i++]=risk;
		}
		try {
			getCount.close();
		} catch (SQLException e) {
			Log.logException(e);
		}
		return result;
	}
	
	private static SapUser[] getUsers(String system, String client) {
		String legacyTable=quoteIdentifier(ViolationLegacy.getLegacyTableName(system, client));
		// Yields one row per user name with the number of its violation rows; system and client
		// are bound in the join condition.
		String sql="SELECT um_user.id, um_user.user, COUNT(user_id) AS `total`, `first_name`, `last_name` FROM "+legacyTable+" LEFT JOIN um_user ON "+
		"\tum_user.system = ? AND "+
		"\tum_user.client = ? AND "+
		"\tum_user.id = user_id GROUP BY user ORDER BY user ASC;";
		ArrayList<SapUser> users=new ArrayList<SapUser>();
		try {
			PreparedStatement ps=DB.prepareStatement(sql);
			ps.setString(1, system);
			ps.setString(2, client);
			ResultSet rs=ps.executeQuery();
			while (rs.next()) {
				// Columns are read by position and must follow the select list order.
				SapUser su=new SapUser(rs.getInt(1), rs.getString(2), system, client);
				su.count=rs.getInt(3);
				su.first_name=rs.getString(4);
				su.last_name=rs.getString(5);
				users.add(su);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			Log.log("ReportXtab failed at getting SapUsers.");
			Log.logException(e);
		}
		// After an SQL error the users read so far are still returned.
		return users.toArray(SapUser.EMPTYARRAY);
	}
	
	// wraps a table name in backticks for use as an SQL identifier
	private static String quoteIdentifier(String name) {
		return "`"+name.replace("`","``")+"`";
	}
	
	/**
	 * E.g. system "ABC", client "100", language "en" give AC_User_Risk_Matrix_ABC_100_en.xlsx
	 * under the report path; case is kept as given.
	 */
	private static String getFilename(String system, String client, String languageISOcode) {
		String filename=Config.getReportPath();
		filename+="AC_User_Risk_Matrix_";
		filename+=system+"_"+client+"_"+languageISOcode+".xlsx";
		return filename;
	}

}
