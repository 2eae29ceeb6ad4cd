/*
 * Runs one usage report task from start to finish, and gives subclasses shared helpers for
 * building SQL filters and looking up roles. main loads the task named by the taskid argument, and
 * doReport picks one of five Report subclasses by the "type" parameter. makeReport is the fixed
 * sequence all of them share: it writes a selections sheet, then a header row from createHeaders
 * followed by standardHeaders, then lets the subclass fill rows through populateRows. The
 * constructor resolves users, roles, t-codes and groups into final fields, which the static sqlAdd
 * helpers read. Alternative roles and composite assigning roles are cached in static maps that
 * last for the whole process.
 */
package um.report;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.SapUser;
import cn.Tcode;
import cn.Translator;
import cn.Utils;
import cn.fendalix.CSVfile;
import cn.fendalix.CSVline;
import cn.rallalin.Task;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import um.LicenseCategory;
import um.RoleJournalAttribute;
import um.Usage;
import um.UsageRole;
import um.report.roleUsageMatch.RoleUsageMatch;
import um.report.rolebased.RoleBased;

public abstract class Report {
	
	/**
	 * Translation key for the status text shown while populateRows runs.
	 */
	public static final String	OUTPUT_WRITETEXT		= "Analyzing...";
	public static final String	OUTPUT_STATUSTEXT		= "Writing {1} of {2}";
	
	/**
	 * Grouping of details:
	 * 'b' = both
	 * 'u' = user
	 * 't' = t-code
	 * 'n' = nothing
	 * */
	protected static final String group_b = "b", group_u = "u", group_t = "t", group_n = "n";
	
	public Usage usage;
	
	/**
	 * Raw "group" parameter, compared against the group_ codes above. Only those four values
	 * produce a Details line on the selections sheet.
	 */
	protected final String grouping;
	
	public final Task task;
	public final Parameters params;
	
	public final Translator translator;
	
	/**
	 * Resolved once in the constructor. An empty array means no user filter, which lets
	 * sqlAddUserSelections fall back to group, lock and expiry filters.
	 */
	public final int[] user_ids;
	public final int[] role_ids;
	/**
	 * Empty when no "tcode" parameter is given, so no name lookups run. Otherwise it holds ids
	 * resolved by getTcodeIdsFromTcodeProperty.
	 */
	public final int[] tcode_ids;
	public final String[] userGroups;
	
	/** Java, include statements and classname.
	 * Usage:
	 * 
	 * getExecutionString() + taskId
	 * */
	public static String getExecutionString(){
		// The returned string ends with a space so that the task id can be appended directly.
		return Config.getJavaStandardIncludes() + " um/report/Report ";
	}
	
	/**
	 * The exit code is 0 only when doReport returns true. Code 2 covers both an unknown report
	 * type and rows that were only partly written. Log.close runs before System.exit because exit
	 * does not return.
	 */
	public static void main(String[] args) {		
		Arguments myArgs	= Arguments.handle(args);
		int task_id			= myArgs.getInt("taskid");
		Task task			= Task.getById(task_id);
		boolean success		= doReport(task);
		DB.close();
	
		if(success){
			Log.log("Task successfully completed.");
			System.out.println("Task successfully completed.");
			Log.close();
			System.exit(0);
		}else{
			Log.log("Task partially completed.");
			System.out.println("Task partially completed.");
			Log.close();
			System.exit(2);
		}
	}
	
	/**
	 * Maps the type code to a subclass, for example "SS" to SapStar or "UR" to RoleUsageMatch. An
	 * unknown code logs a message and returns false before any report object or file is created.
	 */
	public static boolean doReport(Task task){
		Parameters params		= new Parameters(task.params);
		String type				= params.getString("type");
		final Report report;
		switch(type){
		case "NI":
			report = new RoleBased(task, params);
			break;
		case "RU":
			report = new UsageOnly(task, params);
			break;
		case "FU":
			report = new Fiori(task, params);
			break;
		case "SS":
			report = new SapStar(task, params);
			break;
		case "UR":
			report = new RoleUsageMatch(task, params);
			break;
		default:
			Log.log("UM report type: "+type+" is not available.");
			return false;
		}
		// Parameters are logged only once a valid type has been found.
		Log.log("params: \n" + params.toString());
		return report.makeReport();
	}
	
	/**
	 * Reads every parameter the shared helpers need into final fields, so subclasses can use them
	 * from their own constructors onward.
	 */
	protected Report(Task task, Parameters params){
		this.task			= task;
		this.params			= params;
		this.translator		= Translator.getInstance(params.getLanguageISO());
		this.grouping		= this.params.getString("group");
		this.userGroups		= params.getStringArray("userGroup");
		this.user_ids		= params.getUserIdsFromParams();
		this.role_ids		= params.getRoleIds();
		// The lookup runs only when at least one t-code name was given. Otherwise the shared empty
		// array is used.
		this.tcode_ids		= params.getStringArray("tcode").length > 0 ? getTcodeIdsFromTcodeProperty(this.params) : Utils.EMPTYINTARRAY;
		// Hands system and client to LicenseCategory as static state before makeReport runs.
		LicenseCategory.setSystemClient(params.system, params.client);
	}
	
	/**
	 * Template for all report types; the order of steps below matters. Selections go first, then
	 * headers, then rows, so each data row lines up under a header written earlier. Returns
	 * populateRows' result, and false ends main with code 2.
	 */
	protected boolean makeReport() {
		task.setStatusDetails(translator.getText("Preparing report"));
		
		Log.log("Creating selections sheet.");
		ArrayList<String[]> lines	= getSelectionsSheetContent();
		String baseFilename			= "UM_Report_" + task.id;
		String outputFilename;
		if(params.isExcel()){
			Log.log("Excel format chosen.");
			// For Excel output the selections go to their own file. For task 42 these are
			// UM_Report_42_selections.csv, then UM_Report_42.csv for the data.
			outputFilename			= baseFilename + "_selections.csv";
			Log.log("Creating selections file '"+outputFilename+"' .");
		}else{
			Log.log("CSV format chosen.");
			outputFilename			= baseFilename + ".csv";
			// In plain CSV output the selections and data share one file, so two blank rows
			// separate them.
			lines.add(new String[]{"",""});
			lines.add(new String[]{"",""});
			Log.log("Creating selections and data file '"+outputFilename+"' .");
		}
		CSVfile output				= new CSVfile( outputFilename, params.isExcel());
		Log.log("Writing selections to file '"+outputFilename+"' .");
		for(String[] line:lines){
			output.writeUnformattedLine(line);
		}
		
		/** Excel output is split between 2 files */
		if(params.isExcel()){
			Log.log("Closing selections file '"+outputFilename+"' .");
			output.close();
		}
		// Past this point the variable output always refers to the file that receives the data
		// rows.
		Log.log("Preparing output.");
		if(params.isExcel()){
			outputFilename			= baseFilename + ".csv";
			Log.log("Creating data file '"+outputFilename+"' .");
			// Opens the data file under the base name, replacing the selections file that was just
			// closed.
			output					= new CSVfile( outputFilename, true);
		}
		
		Log.log("Creating headers.");
		ArrayList<String> headers	= createHeaders();
		// Optional columns are appended after the subclass's own columns. populateRows must add
		// cell values in exactly this order.
		standardHeaders(headers);
		String[] headerArray		= headers.toArray(Utils.EMPTYSTRINGARRAY);
		Log.log("Adding headers:\n" + String.join(" | ", headerArray));
		output.writeUnformattedLine(headerArray);
		
		Log.log("Populating data rows with " + headerArray.length + " columns.");
		// The line writer is sized to the header count, so each row is expected to carry that many
		// cells.
		CSVline line				= new CSVline( output, headerArray.length );
		task.setStatusDetails( translator.getText(OUTPUT_WRITETEXT) );
		boolean notPartial			= populateRows(line);
		
		Log.log("Closing CSV file.");
		output.close();
		
		Log.log("Datahandling finished.");
		if(params.isExcel()){
			task.setStatusDetails( translator.getText("Converting to .xlsx") );
			// Records the .xlsx path under the report directory on the task attributes. The name
			// matches getFileName, for example UM_Report_42.xlsx.
			String excelFilename	= Config.getReportPath() + baseFilename + ".xlsx";
			task.getAttributes().setReportFilename(excelFilename);
		}else{
			try {
				long size = Files.size(Paths.get(output.getFilename()));
				// The limit is 50 * 1024 * 1024 = 52,428,800 bytes. A larger CSV is compressed and
				// the zip path becomes the report filename. A smaller one sets no filename here.
				if(size > (50 * 1024 * 1024)){
					task.setStatusDetails( translator.getText("Compressing file size {1}B", new String[]{ size + ""}));
					task.getAttributes().setReportFilename(CSVfile.compressToZipFile(output.getFilename()));
				}
			} catch (IOException e) {
				Log.log("Unable to get filesize from '" + output.getFilename() + "'.");
				Log.logException(e);
			}
		}
		return notPartial;
	}
	
	protected abstract ArrayList<String> createHeaders();
	
	protected abstract boolean populateRows(CSVline line);
	
	/**
	 * The order of these checks sets the column order. addUserInformation relies on it, adding
	 * group, name, email, license and lock in the same sequence. The three assigning-role
	 * sub-columns appear only when addAssigningRoles is set, while alternative roles for assigning
	 * roles is checked on its own.
	 */
	protected void standardHeaders(ArrayList<String> line) {
		if(params.getBoolean("addMonthOfLastUsage")){
			line.add(translator.getText("Last usage"));
		}
		if(params.getBoolean("addTcodeDesc")){
			line.add(translator.getText("Tcode description"));
		}
		if(params.getBoolean("addRoleDesc")){
			line.add(translator.getText("Role description"));
		}
		if(params.getBoolean("addRoleSapStar")){
			line.add(translator.getText("Sap Star"));
		}
		if(params.getBoolean("addCat")){
			line.add(translator.getText("License category"));
		}
		if(params.getBoolean("addRoleAttr")){
			line.add(translator.getText("Attributes"));
		}
		if(params.getBoolean("addAlt")){
			line.add(translator.getText("Alternative roles"));
		}
		if(params.getBoolean("addGroup")){
			line.add(translator.getText("User group"));
		}
		if(params.getBoolean("addName")){
			line.add(translator.getText("Name"));
		}
		if(params.getBoolean("addEmail")){
			line.add(translator.getText("Email"));
		}
		if(params.getBoolean("addALic")){
			line.add(translator.getText("License"));
		}
		if(params.getBoolean("addLock")){
			line.add(translator.getText("Lock status"));
		}
		if(params.getBoolean("addAssignmentIndicator")){
			line.add(translator.getText("Assigned"));
		}
		if(params.getBoolean("addAssigningRoles")){
			line.add(translator.getText("Assigning roles"));
			if(params.getBoolean("addAssigningRolesDescription")){
				line.add(translator.getText("Role description"));
			}
			if(params.getBoolean("addAssigningRolesSapStar")){
				line.add(translator.getText("Sap Star"));
			}
			if(params.getBoolean("addAssigningRolesLicense")){
				line.add(translator.getText("License category"));
			}
		}
		if(params.getBoolean("addAssigningRolesAlternatives")){
			line.add(translator.getText("Alternative roles"));
		}
	}
	
	/**
	 * Builds two-column rows of translated label and value. A blank row ends each section, and the
	 * optional sections add their blank row only when they wrote at least one line.
	 */
	protected ArrayList<String[]> getSelectionsSheetContent(){
		
		ArrayList<String[]> lines		= new ArrayList<>();
		// Marks a flag that is switched on. Flags that are off are left out entirely rather than
		// written as empty.
		final String X		= "X";
		lines.add(new String[]{translator.getText("ID"), task.id + ""});
		lines.add(new String[]{translator.getText("User"), task.username});
		lines.add(new String[]{translator.getText("System"), params.system});
		lines.add(new String[]{translator.getText("Client"), params.client});
		/** NI = Role Based,
		 * RU = Usage Based,
		 * FU = Fiori,
		 * SS = SAP Star,
		 * UR = Role-usage matching
		 *  */
		switch(params.getString("type")){
		case	"RU":		lines.add(new String[]{translator.getText("Type"), translator.getText("Usage")});
			break;
		case	"FU":		lines.add(new String[]{translator.getText("Type"), translator.getText("Fiori")});
			break;
		case	"NI":		lines.add(new String[]{translator.getText("Type"), translator.getText("Role")});
			break;
		case	"UR":		lines.add(new String[]{translator.getText("Type"), translator.getText("Role-usage matching")});
			break;
		case	"SS":		lines.add(new String[]{translator.getText("Type"), translator.getText("SAP Star")});
			break;
		default:			lines.add(new String[]{translator.getText("Type"), translator.getText("Unknown")});
		}
		// Usage system and client are listed only when both are set.
		if(params.isSet("usageSystem") && params.isSet("usageClient")){
			lines.add(new String[]{translator.getText("Usage system"), params.getUsageSystem() });
			lines.add(new String[]{translator.getText("Usage client"), params.getUsageClient() });
		}
		
		// A "group" value other than the four codes adds no Details line.
		if(params.isSet("group")){
			switch(params.getString("group")){
			case	group_n	:			lines.add(new String[]{translator.getText("Details"), translator.getText("None")});
					break;
			case	group_t	:			lines.add(new String[]{translator.getText("Details"), translator.getText("Tcode")});
					break;
			case	group_u	:			lines.add(new String[]{translator.getText("Details"), translator.getText("User")});
					break;
			case	group_b	:			lines.add(new String[]{translator.getText("Details"), translator.getText("Both")});
					break;
			}
		}
		lines.add(new String[]{"", ""});
		
		lines.add(new String[]{translator.getText("From date"), params.getFromDate().toString()});
		lines.add(new String[]{translator.getText("To date"), params.getToDate().toString()});
		// Written as "active / total" days, as computed by getDaysWithUsage for the same date
		// range.
		lines.add(new String[]{translator.getText("Days with usage data"), getDaysWithUsage(params.system, params.client, params.getFromDate().toString(), params.getToDate().toString())});
		
		lines.add(new String[]{"", ""});
		if(!Utils.isEmpty(tcode_ids)){
			lines.add(new String[]{translator.getText("Tcodes"), String.join(", ", params.getStringArray("tcode"))});
		}
		if(params.getBoolean("addUsageMappingType")){
			lines.add(new String[]{translator.getText("Usage type description"), X});
			if(params.getBoolean("addUsageMapping")){
				lines.add(new String[]{translator.getText("Usage mapping"), X});
			}
		}
		// Closes the t-code and mapping section only when that section wrote something.
		if(params.getBoolean("addUsageMappingType") || !Utils.isEmpty(tcode_ids)){
			lines.add(new String[]{"", ""});
		}
		
		if(!Utils.isEmpty(params.getStringArray("user"))){
			lines.add(new String[]{translator.getText("Users"), String.join(", ", params.getStringArray("user"))});
		}
		if(!Utils.isEmpty(userGroups)){
			lines.add(new String[]{translator.getText("User groups"), String.join(", ", userGroups)});
		}
		if(params.excludeUsersLocked()){
			lines.add(new String[]{translator.getText("Exclude locked users"), X});
		}
		if(params.excludeUsersExpired()){
			lines.add(new String[]{translator.getText("Exclude expired users"), X});
		}
		// This test uses the resolved user ids, while the Users line above tests the raw "user"
		// names.
		if(!Utils.isEmpty(user_ids) || !Utils.isEmpty(userGroups) || params.excludeUsersLocked() || params.excludeUsersExpired()){
			lines.add(new String[]{"", ""});
		}
		
		if(!Utils.isEmpty(params.getStringArray("role"))){
			lines.add(new String[]{translator.getText("Roles"), String.join(", ", params.getStringArray("role"))});
		}
		if(params.getRoleJournalAttributes().length > 0 ){
			lines.add(new String[]{translator.getText("Attributes"), RoleJournalAttribute.idsToString(params.system, params.client, params.getRoleJournalAttributes())});
		}
		if(params.getBoolean("addComp")){
			lines.add(new String[]{translator.getText("Composites for indirect assignments"), X});
		}
		if(!Utils.isEmpty(params.getStringArray("role")) || params.getRoleJournalAttributes().length > 0 || params.getBoolean("addComp")){
			lines.add(new String[]{"", ""});
		}
		
		// A non-empty licCat is parsed as an integer id, and the category name is looked up from
		// it.
		if(params.getString("licCat").length() > 0){
			lines.add(new String[]{translator.getText("License category"), LicenseCategory.getById(params.getInt("licCat")).getName() });
			lines.add(new String[]{"", ""});
		}
		
		// Flags are listed here in their own order, which is independent of the column order in
		// standardHeaders.
		if(params.getBoolean("addRoleDesc")){
			lines.add(new String[]{translator.getText("Role description"), X});
		}
		if(params.getBoolean("addRoleSapStar")){
			lines.add(new String[]{translator.getText("Sap Star"), X});
		}
		if(params.getBoolean("addCat")){
			lines.add(new String[]{translator.getText("License category"), X});
		}
		if(params.getBoolean("addRoleAttr")){
			lines.add(new String[]{translator.getText("Attributes"), X});
		}
		if(params.getBoolean("addALic")){
			lines.add(new String[]{translator.getText("License"), X});
		}
		if(params.getBoolean("addLock")){
			lines.add(new String[]{translator.getText("Lock status"), X});
		}
		if(params.getBoolean("addName")){
			lines.add(new String[]{translator.getText("Name"), X});
		}
		if(params.getBoolean("addEmail")){
			lines.add(new String[]{translator.getText("Email"), X});
		}
		if(params.getBoolean("addGroup")){
			lines.add(new String[]{translator.getText("User group"), X});
		}
		if(params.getBoolean("addTcodeDesc")){
			lines.add(new String[]{translator.getText("Tcode description"), X});
		}
		if(params.getBoolean("addAssignmentIndicator")){
			lines.add(new String[]{translator.getText("Assigned"), X});
		}
		if(params.getBoolean("addAssigningRoles")){
			lines.add(new String[]{translator.getText("Assigning roles"), X});
		}
		if(params.getBoolean("addAssigningRolesDescription")){
			lines.add(new String[]{translator.getText("Role description"), X});
		}
		if(params.getBoolean("addAssigningRolesSapStar")){
			lines.add(new String[]{translator.getText("Sap Star"), X});
		}
		if(params.getBoolean("addAssigningRolesLicense")){
			lines.add(new String[]{translator.getText("License category"), X});
		}
		if(params.getBoolean("addAssigningRolesSplit")){
			lines.add(new String[]{translator.getText("Collate assigning roles"), X});
		}
		if(params.getBoolean("addAssigningRolesAlternatives")){
			lines.add(new String[]{translator.getText("Alternative roles"), X});
		}
		if(params.getBoolean("addMonthOfLastUsage")){
			lines.add(new String[]{translator.getText("Last usage"), X});
		}
		return lines;
	}
	
	/** tcode and alternative roles. */
	protected static HashMap<String, String> alternativeRoles = new HashMap<>();
	
	/**
	 * Queries ALL roles that give access to the t-code. Results are cached per t-code.
	 * @param user
	 * @param tcode
	 * @return comma separated role names
	 */
	public static String getAlternativeRoles(SapUser user, String tcode){
		// The key is the t-code alone. The system and client of the first user to ask for a t-code
		// decide the cached list, and later callers get that same list. A t-code with no roles is
		// cached as an empty string.
		if(!alternativeRoles.containsKey(tcode)){
			ArrayList<String> roleNames		= new ArrayList<>();
			for(UsageRole role: UsageRole.getRolesWithTcode(tcode, user.system, user.client)) {
				roleNames.add(role.name);
			}
			alternativeRoles.put(tcode, String.join(", ", roleNames));
		}
		return alternativeRoles.get(tcode);
	}
	
	/**
	 * Counts the days with usage data in the date range against the number of days in the range.
	 * */
	static String getDaysWithUsage(String system, String client, String fromDate, String toDate) {
		String table = Usage.getUsageTable(system, client);
		if(!DB.isTable(table)) {
			Log.log(table + " does not exist. There is no data to retrieve and no usage dates to count.");
			return "0 / 0";
		}else {
			ResultSet rs		= DB.getData(""
					+ "SELECT "
					+ "	COUNT(DISTINCT(DATE(`date`))) AS `active`, "
					+ "	DATEDIFF('" + toDate + "', '" + fromDate + "')+1 AS days "
					+ "FROM "
					+ "`" + table + "` "
					+ "WHERE DATE(`date`) "
					+ "BETWEEN '" + fromDate + "' AND '" + toDate + "';");
			try {
				if(!rs.next()) {
					rs.close();
					return "0 / 0";
				}
				// Both values come from the same single row, so they are read before the result
				// set is closed.
				int days=rs.getInt("days"), activeDays=rs.getInt("active");
				rs.close();
				return activeDays + " / " + days;
			} catch (SQLException e) {
				Log.log("Could not get number of usage days.");
				Log.logException(e);
				return "0 / 0";
			}
		}
	}
	
	/**
	 * Same file name that makeReport records for Excel output, but without the report directory.
	 */
	static String getFileName(Task task){
		return "UM_Report_"+task.id+".xlsx";
	}
	
	/**
	 * Adding information from the {@link SapUser} MySQL-DB.
	 * Precondition: SapUser must be initialized.
	 * */
	public static void addUserInformation(Parameters params, CSVline line, SapUser sapUser, Translator translator) {
		// When username is null, none of these cells are added, even if their columns exist in the
		// header.
		if(sapUser.username != null){
			if(params.getBoolean("addGroup")) line.add(sapUser.getUserGroup());
			if(params.getBoolean("addName"))  line.add(sapUser.getFirstName() + " " + sapUser.getLastName());
			if(params.getBoolean("addEmail")) line.add(sapUser.getEmail());
			if(params.getBoolean("addALic"))  line.add(sapUser.getSU01License());
			// The lock status is written as translated text rather than as the raw flag.
			if(params.getBoolean("addLock"))  line.add(sapUser.isLocked() ? translator.getText("Locked") : translator.getText("Not locked"));
		}
	}
	
	/**
	 * Add conditions for users based on the report parameters.<br>
	 * Selected users take precedence over user groups, expiry and lock filters.
	 * */
	public static void sqlAddUserSelections(StringBuilder sql, Report report) {
		if(Utils.isEmpty(report.user_ids)){
			if(!Utils.isEmpty(report.userGroups)){
				sql.append("AND u.user_group IN ("+Utils.toQuotedString(report.userGroups)+")\n");
			}
			if(report.params.excludeUsersExpired()){
				// A user counts as not expired when valid_to is null, today or later, or the zero
				// date.
				sql.append("AND (u.valid_to IS NULL OR u.valid_to >= CURDATE() OR u.valid_to = '0000-00-00')\n");
			}
			if(report.params.excludeUsersLocked()){
				sql.append("AND u.locked <> 'L'\n");
			}
		} else { // users
			sql.append("AND u.id IN ("+Utils.toQuotedString(report.user_ids)+")\n"); }

	}


	/**
	 * Add conditions for roles based on the report parameters. */
	public static void sqlAddRoleSelections(StringBuilder sql, Report report){
		/** Adding the roles */
		if(!Utils.isEmpty(report.role_ids)){//there are role IDs to be filtered by
			sql.append("AND r.id IN ("+Utils.toQuotedString(report.role_ids)+") ");
		} else {
			switch(report.params.getString("roleType")) {
	
			case "S" : sql.append("AND r.type = 'S' ");													break;
			case "C" : sql.append("AND r.type = 'C' ");													break;
			// "A" keeps only roles that at least one non-deleted user holds through a non-deleted
			// assignment in the same system and client. Any roleType other than S, C or A adds
			// nothing.
			case "A" : sql.append(""
							+ "AND r.id IN ("
							+ "SELECT role_id FROM um_user_role "
								+ "JOIN um_user AS u ON u.id = um_user_role.user_id AND u.um_delete = 0 "
								+ "WHERE "
								+ "um_user_role.system = r.system AND"
								+ "	um_user_role.client = r.client AND "
								+ "um_user_role.um_delete = 0 AND "
								+ "    u.um_delete = 0 "
							+ ") ");																	break;
			}
		}
		
		if(report.params.getRoleJournalAttributes().length > 0 ) {
			sql.append("AND attribute_choice_id IN (" + Utils.toQuotedString(report.params.getRoleJournalAttributes()) + ") ");
		}
	}
	
	public static void sqlAddTcodeSelections(StringBuilder sql, Report report){
		// Uses the alias rt. With no t-codes selected, nothing is appended.
		if(!Utils.isEmpty(report.tcode_ids)) sql.append("AND rt.tcode_id IN ("+Utils.toQuotedString(report.tcode_ids)+") ");
	}
	
	/**
	 * Total milliseconds spent on cache misses in getCompositesAssigningRole, including the
	 * one-time statement preparation.
	 */
	static protected long timeSpentFindingCompositeAssigningRole=0;
	/**
	 * Keyed by user id, a tab, and role id, for example "17\t305".
	 */
	private static final HashMap<String, String> COMPOSITESASSIGNINGROLE = new HashMap<>();
	/**
	 * Prepared lazily on the first cache miss and reused for every later lookup.
	 */
	private static PreparedStatement ps_getCompositeAssigningRole = null;
	/**
	 * Finds the composite roles through which the user is assigned the given single role.<br>
	 * Caching is used.
	 * */
	public static String getCompositesAssigningRole(int sapUser_id, int role_id) {
		String key		=	sapUser_id+"\t"+role_id;
		if(!COMPOSITESASSIGNINGROLE.containsKey(key)) {
			long startTime	=	System.currentTimeMillis();
			String[] rolenames=Utils.EMPTYSTRINGARRAY;
			if(ps_getCompositeAssigningRole == null) {
				ps_getCompositeAssigningRole	= DB.prepareStatement(""
					+ "SELECT DISTINCT(um_role.role) FROM um_role_comp \n"
					+ "JOIN um_user_role ON um_user_role.user_id = ? AND um_user_role.role_id = um_role_comp.composite AND um_user_role.um_delete = 0 \n"
					+ "JOIN um_role ON um_role.id = um_role_comp.composite AND um_role.um_delete = 0 \n"
					+ "WHERE um_role_comp.single = ? AND um_role_comp.um_delete = 0 "
					+ ";");
			}
			try {
				ps_getCompositeAssigningRole.setInt(1, sapUser_id);
				ps_getCompositeAssigningRole.setInt(2, role_id);
				rolenames=DB.preparedStatementGetOneTextColumn(ps_getCompositeAssigningRole);
				if(Utils.isEmpty(rolenames)) {
					Log.log("um.report.Report getCompositesAssigningRole didn't find anything ('"+sapUser_id+"' / '"+role_id+"'). Although "+role_id+" is supposedly assigned indirectly.");
				}
			}catch(Exception e) {
				Log.log("um.report.Report getCompositesAssigningRole FAILED! ('"+sapUser_id+"' / '"+role_id+"').");
				Log.logException(e);
			}
			timeSpentFindingCompositeAssigningRole	+= (System.currentTimeMillis() - startTime);
			COMPOSITESASSIGNINGROLE.put(key, String.join(", ", rolenames));
		}
		return COMPOSITESASSIGNINGROLE.get(key);
	}
	
	public String getCSVtable() {
		// Per-task table name, for example temp_um_report_42 for task 42.
		return "temp_um_report_" + task.id;
	}
	
	/**
	 * A name containing * is expanded by pattern search and may add several ids or none. Any other
	 * name adds exactly one id. Duplicates across names are kept.
	 */
	private static int[] getTcodeIdsFromTcodeProperty(Parameters params) {
		ArrayList<Integer> tcode_ids		= new ArrayList<>();
		for(String tcodename:params.getStringArray("tcode")) {
			if(tcodename.contains("*")) {
				tcode_ids.addAll(Tcode.getIdsFromAsteriskSearch(tcodename, params.system, params.client));
			} else {
				tcode_ids.add(Tcode.getIdFromName(tcodename, params.system, params.client));
			}
		}
		return Utils.integerListToIntArray(tcode_ids);
	}
	
}
