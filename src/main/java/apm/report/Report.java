/*
 * Builds one SQL SELECT for a report task and passes it to the spreadsheet writer, which produces
 * an .xlsx or .csv file. The task parameter "id" picks which statement is built. main reads the
 * task id, loads the task and calls doReport, which constructs a Report and then runs
 * createReport. The constructor has to run first: it parses the task parameters, picks the
 * translator for "language" and joins the escaped "projects" list that most statements embed.
 * Every builder passes its column headings and status labels through the translator, and
 * createReport stores the writer's result in success, which doReport returns.
 */
package apm.report;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.TaskParameters;
import cn.Translator;
import cn.fendalix.ReportStarter;
import cn.fendalix.Spreadsheet;
import cn.rallalin.Task;

/**
 * Each instance serves a single report run: the constructor fills the task, parameter and project
 * fields, and createReport reads them.
 */
public class Report {
	
	private Task task;
	private TaskParameters params;
	private Translator translator;
	/**
	 * The "projects" parameter with each name escaped and the names joined by "','", so that it
	 * fits between the quotes of IN ('...'); for example ["A", "B's"] becomes A','B''s, which
	 * gives IN ('A','B''s').
	 */
	private String projects;
	
	/**
	 * Returns the launch command prefix: the Java includes from Config followed by this class's
	 * path, with a trailing space so arguments can be appended.
	 */
	public static String getExecutionString() {
		return Config.getJavaStandardIncludes() + " apm/report/Report ";
	}

	/**
	 * Runs the report for the task given by the "taskid" argument and exits with 0 on success, 2 otherwise.
	 */
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		// The "taskid" argument is read as an int and used to load the task that supplies the
		// report parameters.
		int task_id = myArgs.getInt("taskid");

		Task task = Task.getById(task_id);

		boolean success = doReport(task);
		// The database is closed once the report is built, before the outcome is logged and the
		// process exits.
		DB.close();

		if (success) {
			Log.log("Task successfully completed.");
			System.out.println("Task successfully completed.");
			Log.close();
			System.exit(0);
		} else {
			Log.log("Task partially completed.");
			System.out.println("Task partially completed.");
			Log.close();
			// Exit code 2 marks a run where success ended false, either from an unknown report
			// type or from a failed file write.
			System.exit(2);
		}
	}
	
	/**
	 * @param  task  the task to execute
	 * @return true if successful, false if completed with errors
	 **/
	public static boolean doReport(Task task) {
		// The constructor does all the parameter parsing, so a task with missing parameters fails
		// here, before any SQL is built.
		Report report = new Report(task);
		report.createReport();
		return report.success;
	}
	
	
	/**
	 * Starts true; createReport sets it false for an unknown report type and otherwise overwrites
	 * it with the spreadsheet writer's result.
	 */
	private boolean success = true;
	/**
	 * Report type codes that createReport compares with the "id" task parameter.
	 */
	private static final int Project_Status = 1;
	private static final int Project_Issue_details = 2;
	private static final int Project_Issue_similar = 3;
	private static final int Test_user = 4;
	private static final int Test_overview = 5;
	private static final int NonProject_Issue_details = 7;
	
	private Report (Task task) {
		this.task = task;
		this.params = new TaskParameters(this.task.params);		
		// The translator is chosen once per run, and every heading and status label in the
		// statements goes through it.
		this.translator = Translator.getInstance(params.getString("language"));
		String[] projs = params.getStringArray("projects");
		// project names are placed inside quoted SQL literals, so escape them
		String[] escaped = new String[projs.length];
		// Backslashes are doubled as well as quotes, so a name ending in a backslash cannot escape
		// the closing quote of the SQL literal. Null entries are kept as null, and String.join
		// writes them as the text "null".
		for (int i = 0; i < projs.length; i++) {
			escaped[i] = projs[i] == null ? null : projs[i].replace("\\", "\\\\").replace("'", "''");
		}
		this.projects = String.join("','", escaped);
	}
	
	private void createReport() {
		String statement = "";
		String title = "";			
		// Selects the statement builder; any value without a case goes to the default branch and
		// no file is written.
		int reportType = params.getInt("id");
		
		switch (reportType) {
		case Project_Status:
			statement = getProjectStatus();
			title = "Project status";
			break;			
		case Project_Issue_details:
			// Raises the session limit on GROUP_CONCAT results to 100000 before building an issue
			// statement, so that the concatenated comment column is not cut at the server's
			// default length.
			DB.update("SET group_concat_max_len=100000;"); 
			statement = getIssueDetails();
			title = "Issue details";
			break;
		case Project_Issue_similar:
			DB.update("SET group_concat_max_len=100000;"); 
			statement = getIssueSimilar();
			title = "Similar issues";
			break;
		case Test_user:
			statement = getTestUser();
			title = "Test user";
			break;
		case Test_overview:
			statement = getTestOverview();
			title = "Test overview";
			break;
		case NonProject_Issue_details:
			DB.update("SET group_concat_max_len=100000;"); 
			statement = getIssueDetailsNonProject();
			title = "Non-project issue details";
			break;
		// An unknown type is logged and the run is marked failed, then the method returns before
		// any filename is built or any file is written.
		default:
			Log.log("No such report type in apm reports: " + reportType);
			success = false;
			return;				
		}
		
		// The file extension and the writer used below both follow the same isExcel flag, so the
		// two always agree.
		String format = params.isExcel() ? ".xlsx" : ".csv";
		// The file path is the configured report directory, plus a base name built from the task
		// type and id, plus the extension chosen above.
		String filename = Config.getReportPath() + ReportStarter.getBaseFilename(task.type, task.id) + format;
		Log.log(filename + "\n" + title + "\n" + statement);
		
		if (params.isExcel()) {
			Log.log("Trying to create Excel file from:\n"+ statement);
			// Only the Excel writer receives the translated report title; the CSV writer gets just
			// the file name and the statement.
			success = Spreadsheet.ExcelFromStatement(filename, statement, translator.getText(title));
		} else {
			Log.log("Trying to create CSV file from:\n" + statement);
			success = Spreadsheet.CSVFromStatement(filename, statement);
		}	
	}

	/**
	 * Produces one row per project and role, showing tcode progress counts and the first and
	 * latest recorded execution for that role.
	 */
	private String getProjectStatus() {
		Log.log("Statement getProjectStatus");
		// The innermost query gives each project, role and tcode row a stat code: 4 when the left
		// join found no tcode, 2 for accepted, 3 for notaccepted, 1 when hits is above zero, and 0
		// otherwise. Query b groups by project and role. In it, ST counts the non-null tcodes, and
		// S0 to S3 sum the rows for each code; stat-4 rows add NULL, so they are not counted. %
		// Completed is floor(100*(S2+S3)/ST); for example, ST=8, S2=3 and S3=1 gives 50. Roles
		// matching '/APPLISOL/%' are left out.
		String statement = 
		"SELECT b.proj_name AS `"+translator.getText("Project")+"`, rolle AS `"+translator.getText("Role")+"`, "
		+ "(SELECT MIN(datetime) FROM cehior_auth_proj_test_rolle_use ru "
		+ "		JOIN trace_tcodes_header tr ON ru.proj_name = tr.project AND ru.bruger = tr.user AND ru.tcode = tr.tcode "
		+ "		WHERE ru.proj_name = b.proj_name AND ru.rolle = b.rolle ) AS `"+translator.getText("First execution")+"`, "
		+ "(SELECT MAX(datetime) FROM cehior_auth_proj_test_rolle_use ru "
		+ "		JOIN trace_tcodes_header tr ON ru.proj_name = tr.project AND ru.bruger = tr.user AND ru.tcode = tr.tcode "
		+ "		WHERE ru.proj_name = b.proj_name AND ru.rolle = b.rolle ) AS `"+translator.getText("Latest execution")+"`, "
		+ "ST AS `"+translator.getText("Tcodes total")+"`, S0 AS `"+translator.getText("Tcodes not started")+"`, S1 AS `"+translator.getText("Tcodes started")+"`, S3 AS `"+translator.getText("Tcodes rejected")+"`, "
		+ "S2 AS `"+translator.getText("Tcodes accepted")+"`, "
		+ "FLOOR(100*(S2+S3)/ST) AS `"+translator.getText("% Completed")+"`, `system` AS `"+translator.getText("System")+"`, `client` AS `"+translator.getText("Client")+"` "
		+ "FROM ( "
		+ "	SELECT proj_name, rolle, "
		+ "		COUNT(tcode) as ST, "
		+ "		SUM(CASE stat WHEN 4 THEN NULL WHEN 0 THEN 1 ELSE 0 END) as S0, "
		+ "		SUM(CASE stat WHEN 4 THEN NULL WHEN 1 THEN 1 ELSE 0 END) as S1, "
		+ "		SUM(CASE stat WHEN 4 THEN NULL WHEN 2 THEN 1 ELSE 0 END) as S2, "
		+ "		SUM(CASE stat WHEN 4 THEN NULL WHEN 3 THEN 1 ELSE 0 END) as S3, "
		+ "		`system`, `client` FROM ( "
		+ "	SELECT cehior_auth_proj_test_roller.proj_name, "
		+ "		cehior_auth_proj_test_roller.system, "
		+ "		cehior_auth_proj_test_roller.client, bruger, "
		+ "		cehior_auth_proj_test_roller.rolle, tcode, "
		+ "		IF(tcode IS NULL, 4, IF(test_stat='accepted',2, IF(test_stat='notaccepted',3, IF(hits>0,1,0)))) AS stat "
		+ "	FROM cehior_auth_proj_test_roller "
		+ "		LEFT JOIN cehior_auth_proj_test_rolle_use ON "
		+ "			cehior_auth_proj_test_rolle_use.proj_name = cehior_auth_proj_test_roller.proj_name AND "
		+ "			cehior_auth_proj_test_rolle_use.rolle = cehior_auth_proj_test_roller.rolle "
		+ "	WHERE "
		+ "		cehior_auth_proj_test_roller.proj_name IN ('"+projects+"') AND "
		+ "		cehior_auth_proj_test_roller.rolle NOT LIKE '/APPLISOL/%' "
		+ "	GROUP BY proj_name, `system`, client, bruger, rolle, tcode "
		+ "	ORDER BY proj_name, `system`, client, bruger, rolle "
		+ ") a GROUP BY proj_name, rolle "
		+ ") b ";
		
		return statement;
	}
	
	/**
	 * Lists issues from project work, one row per issue and object value, joined to a project by
	 * name, system, client and date window, and sorted newest first within each project.
	 */
	private String getIssueDetails() {
		Log.log("Statement getIssueDetails");
		
		StringBuilder statement = new StringBuilder("SELECT p.proj_name AS `"+translator.getText("Project")+"`, \n");
		// The Description column is optional and, when present, comes straight after the project
		// column; the trailing comma is emitted only together with it.
		statement.append(params.getBoolean("Description") ? " o.description AS `"+translator.getText("Description")+"`, " : "");
		// The timestamp is built by joining dato and tid with a space and parsing them with the
		// pattern '%Y%m%d %H%i%s'. Status values outside the five listed cases give NULL.
		statement.append(
				"\n\t\tSTR_TO_DATE(CONCAT(o.dato, ' ', o.tid), '%Y%m%d %H%i%s') AS `"+translator.getText("Timestamp")+"`, "
				+ "\n\t\to.responsible AS `"+translator.getText("Responsible")+"`, "
				+ "\n\t\tr.description AS `"+translator.getText("Responsible text")+"`,"
				+ "\n\t\to.tcode AS `"+translator.getText("Tcode")+"`, "
				+ "\n\t\to.object AS `"+translator.getText("Object")+"`, "
				+ "\n     o.felt AS `"+translator.getText("Field")+"`, "
				+ "\n     o.value AS `"+translator.getText("Value")+"`, "
				+ "\n\t\tCASE o.status "
				+ "\t\t\tWHEN 'new' THEN '"+translator.getText("New")+"'"
				+ "\t\t\tWHEN 'analyze' THEN '"+translator.getText("Analysis")+"'"
				+ "\t\t\tWHEN 'solved' THEN '"+translator.getText("Solved")+"'"
				+ "\t\t\tWHEN 'rejected' THEN '"+translator.getText("Rejected")+"'"
				+ "\t\t\tWHEN 'in_test' THEN '"+translator.getText("Test")+"'"
				+ "\t\tEND AS `"+translator.getText("Status")+"`, "
				+ "\n\t\to.serial_no AS `"+translator.getText("Issue")+"`, "
				+ "\n\t\to.container AS `"+translator.getText("T.C.")+"`, "
				+ "\n\t\to.user AS `"+translator.getText("Username")+"`, "
				+ "\n\t\to.fornavn AS `"+translator.getText("First name")+"`, "
				+ "\n\t\to.efternavn AS `"+translator.getText("Last name")+"` "
				+ "\n");
		
		// When Comments is set, a correlated subquery joins each event's timestamp, user and
		// comment text into a single cell, separated by the system line separator. The subquery
		// starts with a comma because the fixed column list ends without one.
		if (params.getBoolean("Comments")) {
			statement.append(
					", (SELECT GROUP_CONCAT(CONCAT(issue_event.timestamp, ' ', issue_event.user, ': ', issue_comment.comment) SEPARATOR ' "+System.lineSeparator()+"') "
					+ "\t\tFROM issue_event "
					+ "\t\tJOIN issue_comment ON issue_comment.issue_event_id = issue_event.id "
					+ "\t\tWHERE issue_event.issue_id = o.unikid "
					+ "\t\tORDER BY `timestamp` DESC "
					+ "\t) AS `"+translator.getText("Comments")+"` ");					
			statement.append("\n");
		}
						
		// Only headers whose source is 'original' or 'crm' are read. Each one is left-joined to
		// its object values, so an issue with no values still gives one row, with NULL object,
		// felt and value.
		statement.append("FROM ( \n\t\tSELECT c.*, d.object, d.felt, d.value FROM (  \n"
				+ "\t\t\tSELECT unikid, serial_no, class, user, titel, fornavn, efternavn, dato, tid, "
				       + "`system`, client, status, container, testcase, testcasestep, trin, responsible, extissueno, tcode, description, proj_name "
				+ "\t\t\tFROM cehior_auth_header "
				+ "\n\t\t\tWHERE source IN ('original', 'crm') ");
	    statement.append(") AS c \n\t\tLEFT OUTER JOIN ( \n\t\t\tSELECT unikid, object, felt, `value` "
		    	    + "\n\t\t\tFROM cehior_auth_obj_value \n\t\t) AS d "
		    	    + "\t\tON c.unikid = d.unikid \n\t) AS o "
		    	    + "\n\tLEFT OUTER JOIN (  \n\t\tSELECT p.proj_name, p.system, p.client, p.start_date, p.end_date \n\t\tFROM cehior_auth_proj_header as p  \n"
		    	    + "\t) AS p ON ");
		statement.append("p.proj_name=o.proj_name ");
		// A project matches only when system and client are equal and the issue's date falls
		// between start_date and end_date inclusive. Because the WHERE clause filters on
		// p.proj_name, issues without a matching project are dropped. Rows are ordered by the
		// translated Timestamp alias.
		statement.append("AND p.system=o.system "
						+ "AND p.client=o.client "
						+ "AND p.start_date<=DATE(o.dato) AND DATE(o.dato)<=p.end_date \n"
				+ "\tLEFT JOIN cehior_auth_resp AS r ON r.responsible = o.responsible \nWHERE p.proj_name IN ('"+projects+"') \nORDER BY p.proj_name ASC, `"+translator.getText("Timestamp")+"` DESC, o.serial_no DESC;");
		return statement.toString();
	}
	
	/**
	 * Builds the statement for the similar issues report
	 */
	private String getIssueSimilar() {
		Log.log("Statement getIssueSimilar");

		// Unlike the other builders, the Project heading is a fixed, untranslated alias.
		String statement = "SELECT p.proj_name AS `Project`, \n";		
		// Here the Description and Comments switches are read as strings and take effect only when
		// they equal "X", not through getBoolean.
		statement += params.getString("Description").equals("X") ? " o.description AS `"+translator.getText("Description")+"`, \n" : "";
		statement += "	o.tcode AS `"+translator.getText("Tcode//Service")+"`, \n"
				   + "			o.object AS `"+translator.getText("Object")+"`, \n"
			   	   + "			o.field AS `"+translator.getText("Field")+"`, \n"
			   	   + "			o.value AS `"+translator.getText("Value")+"`, \n"
				   + "			o.serial_no AS `"+translator.getText("Issue")+"`, \n"
				   + "			o.extissueno AS `"+translator.getText("Ext. issue no.")+"`, \n"
				   + "			o.user AS `"+translator.getText("User")+"`, \n"
				   + "			o.fornavn AS `"+translator.getText("First name")+"`, \n"
				   + "			o.efternavn AS `"+translator.getText("Last name")+"`,\n"
		   +"			CASE o.status "
		   	   + "				WHEN 'new' THEN '"+translator.getText("New")+"'"
		   			+ "				WHEN 'analyze' THEN '"+translator.getText("Analysis")+"'"
		   			+ "				WHEN 'solved' THEN '"+translator.getText("Solved")+"'"
		   			+ "				WHEN 'rejected' THEN '"+translator.getText("Rejected")+"'"
		   			+ "				WHEN 'in_test' THEN '"+translator.getText("Test")+"'"
				   + "			END AS `"+translator.getText("Status")+"`, "
		   + "\t\t\to.responsible AS `"+translator.getText("Responsible")+"`,\n"
				   + "			r.description AS `"+translator.getText("Responsible text")+"`,\n"
				   + "			o.master AS `"+translator.getText("Master")+"`,\n"
				   + "			o.system AS `"+translator.getText("System")+"`, \n"
				   + "			o.client AS `"+translator.getText("Client")+"` \n" ;

		// In this variant the comment subquery uses a LEFT JOIN to the comments, and the separator
		// is the line separator with no leading space.
		statement += params.getString("Comments").equals("X") ?
			", (SELECT GROUP_CONCAT(CONCAT(issue_event.timestamp, ' ', issue_event.user, ': ', issue_comment.comment) SEPARATOR '"+System.lineSeparator()+"') "
			+ "\t\tFROM issue_event "
			+ "\t\tLEFT JOIN issue_comment ON issue_comment.issue_event_id = issue_event.id "
			+ "\t\tWHERE issue_event.issue_id = o.unikid "
			+ "\t\tORDER BY `timestamp` DESC "
			+ "\t) AS `"+translator.getText("Comments")+"` \n" : "";
      						
	   // This query applies no source filter, reads master, and renames felt to field. Ordering by
	   // tcode, object, serial number, field and value puts issues on the same tcode and object
	   // next to each other.
	   statement += "FROM ( \tSELECT c.*, d.object, d.field, d.value \n"
				   + "	FROM ( \n"
				   + "		SELECT unikid, serial_no, class, user, titel, fornavn, efternavn, dato, tid, "
				   			+ "`system`, client, status, container, testcase, testcasestep, trin, responsible, extissueno, tcode, master, description, proj_name \n"
				   + "		FROM cehior_auth_header \n"
				   + "	) AS c \n"
				   + "	LEFT OUTER JOIN ( \n"
				   + "		SELECT unikid, object, felt field, value FROM cehior_auth_obj_value \n"
				   + "	) AS d ON c.unikid = d.unikid \n"
				   + ") AS o \n"
				   + "LEFT OUTER JOIN ( \n"
				   + "	SELECT p.proj_name, p.system, p.client, p.start_date, p.end_date \n"
				   + "	FROM cehior_auth_proj_header as p \n"
				   + ") AS p ON p.proj_name=o.proj_name AND p.system=o.system AND p.client=o.client AND p.start_date<=DATE(o.dato) AND DATE(o.dato)<=p.end_date \n"
				   + "LEFT JOIN cehior_auth_resp AS r ON r.responsible = o.responsible \n"
				   + "WHERE p.proj_name IN ('"+ this.projects +"') \n"
				   + "ORDER BY o.tcode, o.object, o.serial_no, o.field, o.value ;";  
				
		return statement;
	}

	/**
	 * Builds the statement for the test user report
	 */
	private String getTestUser() {
		// Produces one row per test user, role and test-flagged tcode, with a translated status
		// and the hit count.
		Log.log("Statement getTestUser");

		// The inner join to the role tcodes, with b.test='X', keeps only the tcodes marked for
		// testing. If there is no usage row, hits is NULL, and IFNULL turns that into 0, which
		// gives "Not started". Otherwise the status checks accepted first, then notaccepted, then
		// the hit count.
		String statement = "SELECT a.proj_name AS `"+translator.getText("Project")+"`, "
				+ "	a.user `"+translator.getText("User")+"`, "
				+ "	first_name AS `"+translator.getText("First name")+"`, "
				+ "	last_name AS `"+translator.getText("Last name")+"`, "
				+ "	a.rolle AS `"+translator.getText("Role")+"`,  "
				+ "	b.tcode AS `"+translator.getText("Tcode/Service")+"`, "
				+ "	IF(test_stat='accepted','"+translator.getText("Accepted")+"',  "
				+ "		IF(test_stat='notaccepted','"+translator.getText("Rejected")+"',  "
				+ "			IF(IFNULL(hits,0)=0,'"+translator.getText("Not started")+"','"+translator.getText("Started")+"') "
				+ "		) "
				+ "	) AS `"+translator.getText("Status")+"`, "
				+ "	hits AS `"+translator.getText("Dynpros")+"`, "
				+ "	a.system AS `"+translator.getText("System")+"`,  "
				+ "	a.client AS `"+translator.getText("Client")+"` "
				+ "FROM cehior_auth_proj_test_roller AS a  "
				+ "	INNER JOIN cehior_auth_proj_roller_tcode AS b "
				+ "		ON a.proj_name=b.proj_name AND a.system=b.system AND a.client=b.client AND a.rolle=b.rolle "
				+ "	LEFT JOIN cehior_auth_proj_test_user AS c "
				+ "		ON a.proj_name=c.proj_name AND a.system=c.system AND a.client=c.client AND a.user=c.test_user "
				+ "	LEFT JOIN cehior_auth_proj_test_rolle_use AS d "
				+ "		ON a.proj_name=d.proj_name AND a.system=d.system AND a.client=d.client AND a.user=d.bruger AND a.rolle=d.rolle AND b.tcode = d.tcode "
				+ "WHERE "
				+ "	a.proj_name IN ('"+ this.projects +"') AND "
				+ "	a.rolle NOT LIKE '/APPLISOL/%' AND "
				+ "	b.test='X' "
				+ "ORDER BY a.proj_name, a.system, a.client, a.user, a.rolle, b.tcode ";
		return statement;
	}
	
	/**
	 * Produces one row per project user and role, with tcode progress counts and the user's name
	 * and initial password.
	 */
	private String getTestOverview() {
		String statement;
		Log.log("Statement getTestOverview");

		// Subquery c gives each distinct tcode usage a stat code of 2 for accepted, 3 for
		// notaccepted, 0 for zero hits and 1 otherwise. Subquery d counts the codes per project,
		// system, client, bruger and rolle. The left join to d gives NULL counts to roles that
		// have no usage rows. The project filter appears both inside d and in the outer WHERE
		// clause.
		statement = "SELECT " 
				+ "\t\ta.proj_name AS `"+translator.getText("Project")+"`, "
				+ "\n\t\ta.user AS `"+translator.getText("User")+"`,"
				+ "\n\t\tb.first_name AS `"+translator.getText("First name")+"`,"
				+ "\n\t\tb.last_name AS `"+translator.getText("Last name")+"`,"
				+ "\n\t\tb.pw AS `"+translator.getText("Initial password")+"`,"
				+ "\n\t\ta.rolle AS `"+translator.getText("Role")+"`,"
				+ "\n\t\tST AS `"+translator.getText("Tcodes total")+"`, "
				+ "\n\t\tS0 AS `"+translator.getText("Tcodes not started")+"`, "
				+ "\n\t\tS1 AS `"+translator.getText("Tcodes started")+"`, "
				+ "\n\t\tS3 AS `"+translator.getText("Tcodes rejected")+"`, "
				+ "\n\t\tS2 AS `"+translator.getText("Tcodes accepted")+"`, "
				+ "\n\t\tFLOOR(100*(S2+S3)/ST) AS `"+translator.getText("% Completed")+"`,"
				+ "\n\t\ta.system AS `"+translator.getText("System")+"`, "
				+ "\n\t\ta.client AS `"+translator.getText("Client")+"` "
				+ "\n\tFROM cehior_auth_proj_test_roller AS a"
					+ "\n\t\tLEFT JOIN cehior_auth_proj_test_user AS b"
						+ "\n\t\t\tON a.proj_name=b.proj_name AND a.system=b.system AND a.client=b.client AND a.user=b.test_user"
						+ "\n\t\tLEFT JOIN (SELECT proj_name, `system`, client, bruger, rolle,"
							+ "\n\t\t\tCOUNT(tcode) as ST,"
							+ "\n\t\t\tSUM(CASE stat WHEN 0 THEN 1 ELSE 0 END) as S0,"
							+ "\n\t\t\tSUM(CASE stat WHEN 1 THEN 1 ELSE 0 END) as S1,"
							+ "\n\t\t\tSUM(CASE stat WHEN 2 THEN 1 ELSE 0 END) as S2,"
							+ "\n\t\t\tSUM(CASE stat WHEN 3 THEN 1 ELSE 0 END) as S3"
						+ "\n\t\tFROM (SELECT proj_name, `system`, client, bruger, rolle, tcode,  " 
						+ "\t\t\tif(test_stat='accepted',2,if(test_stat='notaccepted',3,if(hits=0,0,1))) stat "
						+ "\t\t\tFROM cehior_auth_proj_test_rolle_use"
						+ "\n\t\t\tWHERE proj_name in ('"+ this.projects +"')"
						+ "\n\t\t\tGROUP BY proj_name, `system`, client, bruger, rolle, tcode "
						+ "\t\t\tORDER BY proj_name, `system`, client, bruger, rolle "
						+ "\t\t) AS c "
						+ "\t\tGROUP BY proj_name, `system`, client, bruger, rolle "
					+ "\t) AS d ON" 
						+ "\t\t\td.proj_name = a.proj_name AND d.system = a.system AND d.client = a.client AND d.bruger = a.user AND d.rolle = a.rolle"
				+ " WHERE a.proj_name in ('"+ this.projects +"') AND a.rolle NOT LIKE '/APPLISOL/%'"
				+ "\nORDER BY a.proj_name, a.system, a.client, a.user, a.rolle ;";

		return statement;
	}
	
	/**
	 * Lists issues that have no project name, with the same columns as the project issue report
	 * except the project column, sorted newest first.
	 */
	private String getIssueDetailsNonProject() {
		Log.log("Statement getIssueDetails");
		
		StringBuilder statement = new StringBuilder("SELECT ");
		statement.append(params.getBoolean("Description") ? " o.description AS `"+translator.getText("Description")+"`, " : "");
		statement.append(
				"\n\t\tSTR_TO_DATE(CONCAT(o.dato, ' ', o.tid), '%Y%m%d %H%i%s') AS `"+translator.getText("Timestamp")+"`, "
				+ "\n\t\to.responsible AS `"+translator.getText("Responsible")+"`, "
				+ "\n\t\tr.description AS `"+translator.getText("Responsible text")+"`,"
				+ "\n\t\to.tcode AS `"+translator.getText("Tcode")+"`, "
				+ "\n\t\to.object AS `"+translator.getText("Object")+"`, "
				+ "\n     o.felt AS `"+translator.getText("Field")+"`, "
				+ "\n     o.value AS `"+translator.getText("Value")+"`, "
				+ "\n\t\tCASE o.status "
				+ "\t\t\tWHEN 'new' THEN '"+translator.getText("New")+"'"
				+ "\t\t\tWHEN 'analyze' THEN '"+translator.getText("Analysis")+"'"
				+ "\t\t\tWHEN 'solved' THEN '"+translator.getText("Solved")+"'"
				+ "\t\t\tWHEN 'rejected' THEN '"+translator.getText("Rejected")+"'"
				+ "\t\t\tWHEN 'in_test' THEN '"+translator.getText("Test")+"'"
				+ "\t\tEND AS `"+translator.getText("Status")+"`, "
				+ "\n\t\to.serial_no AS `"+translator.getText("Issue")+"`, "
				+ "\n\t\to.container AS `"+translator.getText("T.C.")+"`, "
				+ "\n\t\to.user AS `"+translator.getText("Username")+"`, "
				+ "\n\t\to.fornavn AS `"+translator.getText("First name")+"`, "
				+ "\n\t\to.efternavn AS `"+translator.getText("Last name")+"` "
				+ "\n");
		
		if (params.getBoolean("Comments")) {
			statement.append(
					", (SELECT GROUP_CONCAT(CONCAT(issue_event.timestamp, ' ', issue_event.user, ': ', issue_comment.comment) SEPARATOR ' "+System.lineSeparator()+"') "
					+ "\t\tFROM issue_event "
					+ "\t\tJOIN issue_comment ON issue_comment.issue_event_id = issue_event.id "
					+ "\t\tWHERE issue_event.issue_id = o.unikid "
					+ "\t\tORDER BY `timestamp` DESC "
					+ "\t) AS `"+translator.getText("Comments")+"` ");					
			statement.append("\n");
		}
						
		statement.append("FROM ( \n\t\tSELECT c.*, d.object, d.felt, d.value FROM (  \n"
				+ "\t\t\tSELECT unikid, serial_no, class, user, titel, fornavn, efternavn, dato, tid, "
				+       		"`system`, client, status, container, testcase, testcasestep, trin, responsible, extissueno, tcode, description, proj_name "
				+ "\t\t\tFROM cehior_auth_header "
				+ "\n\t\t\tWHERE source IN ('original', 'crm') AND (proj_name IS NULL OR LENGTH(proj_name) = 0)) AS c "
		    	+ "\n\t\tLEFT OUTER JOIN ( \n\t\t\tSELECT unikid, object, felt, `value` \n"
		    	+ "\t\t\tFROM cehior_auth_obj_value \n\t\t) AS d "
		    	+ "\t\tON c.unikid = d.unikid \n\t) AS o \n");
		// The responsible text is still joined. Ordering uses the translated Timestamp alias and
		// then serial number, both descending.
		statement.append("\tLEFT JOIN cehior_auth_resp AS r ON r.responsible = o.responsible \nORDER BY `"+translator.getText("Timestamp")+"` DESC, o.serial_no DESC;");
		return statement.toString();
	}
}
