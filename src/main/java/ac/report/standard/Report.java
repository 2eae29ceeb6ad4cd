/*
 * Abstract base for CSV risk reports that receive analysis results as a ViolationListener.
 * createReport picks a summary or a detailed subclass from the settings. The constructor fixes the
 * translator, clears the shared cause hash and passes the selected org-level fields to OrgLevel.
 * start must run first: it opens the output file, writes a selection sheet that describes the
 * report's settings, then writes the translated header row. This leaves currentLine ready for
 * subclasses to fill and flush through output, and close logs timing totals and closes the file.
 */
package ac.report.standard;

import ac.analysis.AnalysisUser;
import ac.analysis.OrgLevel;
import ac.analysis.ViolationListener;
import ac.report.RiskOutputHelper;
import ac.report.tools.Settings;
import ac.risk.Group;
import ac.risk.Risk;

import cn.Config;
import cn.Language;
import cn.Log;
import cn.Role;
import cn.Translator;
import cn.Utils;
import cn.fendalix.CSVfile;
import cn.fendalix.CSVline;
import cn.fendalix.Spreadsheet;
import cn.rallalin.Task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public abstract class Report implements ViolationListener {
    
    protected static final String GUITEXT = "{1} has {2} in {3} roles";
    static final String TEXTANALYZING = "Analyzing...";
    /**
     * Static, so one value is shared by every Report in the process, and each constructor resets
     * it.
     */
    protected static String CURRENT_HASH = "";
    
    
    protected final Task task;
    protected final Settings params;
    /**
     * Created in start; output, isExcelPartial and close use it, so none of them may run before
     * start.
     */
    protected CSVfile csv;
    protected Translator translator;

    //  Used when analyzing
    protected int currentNo = 0;
    /**
     * Row buffer with one cell per header; subclasses fill it, and output writes and clears it.
     */
    protected CSVline currentLine;
    /**
     * Accumulated in nanoseconds; close converts it to milliseconds for the log.
     */
    protected long timeSpentWriting = 0;
    
    
    /**
     * Summary settings give a ReportSummary, any other settings a ReportDetailed.
     */
    public static Report createReport(Task task, Settings params) {
        if (params.isSummary()) {
            return new ReportSummary(task, params);
        }
        return new ReportDetailed(task, params);
    }
    
    protected Report (Task task, Settings params) {
        this.task = task;
        this.params = params;
        translator = Translator.getInstance(this.params.getString("language"));
        // The buffered cause lines belong to an earlier report's risks, so none is reused.
        CURRENT_HASH = "";
        // Passes the "org_levels" field ids to OrgLevel for this report's system and client.
        OrgLevel.setFieldsConsidered(params.system, params.client, params.getIntArray("org_levels"));
    }
    
    public void start(String baseFilename) {
        // Excel mode writes the selections to a separate file, e.g. base "r1" gives r1.csv and
        // r1_selections.csv, and the finally closes that file even if writing fails. Otherwise the
        // selections come first in the main file, ahead of the headers.
        csv = new CSVfile(baseFilename + ".csv", params.isExcel());
        if (params.isExcel()) {
            CSVfile selectionsCSV = new CSVfile(baseFilename+"_selections.csv", params.isExcel());
            CSVline csvLine = new CSVline(selectionsCSV, 2);
            try {
                makeSelectionSheet(translator, task, params, csvLine);
            } finally {
                selectionsCSV.close();
            }
        } else {
            CSVline csvLine = new CSVline(csv, 2);
            makeSelectionSheet(translator, task, params, csvLine);
        }
        
        // Header keys are translated in place before writing, and their count sets the width of
        // every data row.
        String[] headers = ReportHelper.getHeaders(params);
        for (int i = 0; i < headers.length; i++) {
            headers[i] = translator.getText(headers[i]);
        }     
        Log.log("Created headers: "+String.join(" | ", headers));
        
        currentLine = new CSVline(csv, headers.length);
        currentLine.add(headers);
        currentLine.write();
    }
    
    @Override
    public void close() {
        Log.log("Time spent writing report:              "+TimeUnit.NANOSECONDS.toMillis(timeSpentWriting)+" ms.");
        Log.log("Time spent loading AnalysisUsers:       "+AnalysisUser.getTimeSpentLoading()+" ms.");
        Log.log("Time spent loading Role authorizations: "+Role.getTimeSpentLoading()+" ms.");
        csv.close();
    }
    
    
    public boolean output() {
        // Detailed reports number each row in column 0 with currentNo. Summary rows keep whatever
        // the subclass put there.
        if (!params.isSummary()) currentLine.set(0, ""+currentNo);
        // The result of write is returned unchanged to the caller, and the line is cleared whether
        // or not the write succeeded.
        boolean continueWriting = currentLine.write();
        currentLine.reset();
        return continueWriting;
    }
    
    public boolean isExcelPartial() {
        //  Excel's maximum number of rows per sheet
        return csv.getLineCount() >= Spreadsheet.MAX_ROWS;
    }
    
    
    
    
    /**
     * Writes two-column label/value rows with translated labels, with blank pairs between
     * sections. Options appear as "X", and only selected filters and options get a row.
     */
    public static void makeSelectionSheet(Translator translator, Task task, Settings params, CSVline selectionsCSV) {
        if (params.isDashboardReport()) {
            // Dashboard reports show "Dashboard" in place of a task id.
            selectionsCSV.write(new String[]{translator.getText("Report id"), translator.getText("Dashboard")});
        } else {
            selectionsCSV.write(new String[]{translator.getText("Report id"), task.id+""});
        }
        selectionsCSV.write(new String[]{translator.getText("Name"), task.getAttributes().getString("name")});
        // The creation time is the moment the sheet is written, taken from the current clock.
        selectionsCSV.write(new String[]{translator.getText("Created"), (new Timestamp(System.currentTimeMillis())).toString()});
        selectionsCSV.write(new String[]{translator.getText("Username"), task.username});
        selectionsCSV.write(new String[]{translator.getText("System"), params.getString("system")});
        selectionsCSV.write(new String[]{translator.getText("Client"), params.getString("client")});
        selectionsCSV.write(new String[]{translator.getText("Language"), Language.getLanguage(params.getString("language")).title});
        selectionsCSV.write(new String[]{translator.getText("Analysis"), params.isUserReport() ? translator.getText("Users") : translator.getText("Roles")});
        selectionsCSV.write(new String[]{translator.getText("Summary"), params.isSummary() ? "X" : ""});
        selectionsCSV.write(new String[]{"", ""});
        //  Risks
        String[] risk_signatures = params.getStringArray("rule");
        if (!Utils.isEmpty(risk_signatures)) {
            selectionsCSV.write(new String[]{translator.getText("Risks"), String.join(", ", risk_signatures)});
        } else {
            ArrayList<String> ruleTypes = new ArrayList<>();
            if (params.getBoolean("crit_role"))       ruleTypes.add(translator.getText(Risk.riskTypeLookUp("crit_role")));
            if (params.getBoolean("sod_role2"))       ruleTypes.add(translator.getText(Risk.riskTypeLookUp("sod_role2")));
            if (params.getBoolean("crit_tcode"))      ruleTypes.add(translator.getText(Risk.riskTypeLookUp("crit_tcode")));
            if (params.getBoolean("sod_func"))        ruleTypes.add(translator.getText(Risk.riskTypeLookUp("sod_func")));
            if (ruleTypes.size() > 0) {
                selectionsCSV.write(new String[]{translator.getText("Risks"), String.join(", ", ruleTypes.toArray(Utils.EMPTYSTRINGARRAY))});
            } else {
                selectionsCSV.write(new String[]{translator.getText("Risks"), translator.getText("All")});
            }
        }
            
        //  RISK LEVELS
        String[] risklevels = params.getStringArray("risklevels");
        // These array getters are used through .length directly, so they must return an array,
        // possibly empty; an empty one leaves out its row.
        if (risklevels.length > 0) {
            String[] level_texts = new String[risklevels.length];
            for (int i = 0; i < risklevels.length; i++) {
                level_texts[i] = translator.getText(risklevels[i]);
            }
            selectionsCSV.write(new String[]{translator.getText("Risk level"), String.join(", ", level_texts)});
        }
            
        //  SYSTEM REACTIONS
        int[] warning_ids = params.getIntArray("systemreaction");
        if (warning_ids.length > 0) {
            String[] warning_texts = new String[warning_ids.length];
            for (int i = 0; i < warning_ids.length; i++) {
                // Reaction names come from warningLookUp untranslated, so an unknown code prints
                // "Unknown".
                warning_texts[i] = RiskOutputHelper.warningLookUp(warning_ids[i]);
            }
            selectionsCSV.write(new String[]{translator.getText("System Reaction"), String.join(", ", warning_texts)});
        }
            
        //  GROUP
        int[] group_ids = params.getIntArray("risk_groups");
        if (group_ids.length > 0) {
            String[] group_texts = new String[group_ids.length];
            for (int i = 0; i < group_ids.length; i++) {
                // Each selected group id is shown through Group.getById and toString.
                group_texts[i] = Group.getById(group_ids[i]).toString();
            }
            selectionsCSV.write(new String[]{translator.getText("Group"), String.join(", ", group_texts)});
        }
            
        //  MESSAGE
        int[] text_response_ids = params.getIntArray("messages");
        if (text_response_ids.length > 0) {
            String[] message_texts = new String[text_response_ids.length];
            for (int i = 0; i < text_response_ids.length; i++) {
                // Message texts come from getMsgFromId, which caches them for later reports in the
                // same process.
                message_texts[i] = RiskOutputHelper.getMsgFromId(text_response_ids[i]);
            }
            selectionsCSV.write(new String[]{translator.getText("Message"), String.join(", ", message_texts)});
        }
            
        //  APPROVERS    
        int[] approvers = params.getIntArray("approvers");
        if (approvers.length > 0) {
            selectionsCSV.write(new String[]{translator.getText("Approver"), RiskOutputHelper.getApproversAsText(approvers)});
        }
            
            
        //  empty row
        selectionsCSV.write(new String[]{"", ""});
            
            
        //  Roles    
        String roleText = "";
        // Role names take precedence over roleType. The codes S, C, A and B map to translated
        // texts and any other code prints "ERROR!". A null roleType leaves out both the row and
        // its spacer.
        String[] rolenames = params.getStringArray("role");
        if (rolenames.length > 0) {
            roleText = String.join(", ", rolenames);
        } else if (params.getString("roleType") != null) {
            switch (params.getString("roleType")) {
                case "S": roleText = translator.getText("Single");          break;
                case "C": roleText = translator.getText("Composite");       break;
                case "A": roleText = translator.getText("Assigned only");   break;
                case "B": roleText = translator.getText("All");             break;
                default: roleText = "ERROR!";                               break;
            }
        }
        if (!Utils.isEmpty(roleText)) {
            selectionsCSV.write(new String[]{translator.getText("Roles"), roleText});
            selectionsCSV.write(new String[]{"", ""});
        }



        //  User selections
        if (params.excludeUsersLocked()) {
            selectionsCSV.write(new String[]{translator.getText("Exclude locked users"), "X"});
        }
        if (params.excludeUsersExpired()) {
            selectionsCSV.write(new String[]{translator.getText("Exclude expired users"), "X"});
        }
        // User filter rows appear only for arrays that Utils.isEmpty treats as non-empty. User
        // types are rendered by ReportHelper.getUserTypeNames.
        String[] usernames = params.getStringArray("user");
        if (!Utils.isEmpty(usernames)) {
            selectionsCSV.write(new String[]{translator.getText("Users"), String.join(", ", usernames)});
        }
        String[] userGroups = params.getStringArray("userGroup");
        if (!Utils.isEmpty(userGroups)) {
            selectionsCSV.write(new String[]{translator.getText("User groups"), String.join(", ", userGroups)});
        }
        String[] userTypes = params.getStringArray("userType");
        if (!Utils.isEmpty(userTypes)) {
            selectionsCSV.write(new String[]{translator.getText("User types"), ReportHelper.getUserTypeNames(userTypes, translator)});
        }
            

        // A blank row ends the user filters, and the rows below mark each enabled show option with
        // "X".
        selectionsCSV.write(new String[]{"", ""});

        //  output risk attributes
        if (params.getBoolean("showRiskGroup")) {
            selectionsCSV.write(new String[]{translator.getText("Group"), "X"});
        }
        if (params.getBoolean("showRiskLevel")) {
            selectionsCSV.write(new String[]{translator.getText("Risk level"), "X"});
        }
        if (params.getBoolean("showRiskSystemReaction")) {
            selectionsCSV.write(new String[]{translator.getText("System reaction"), "X"});
        }
        if (params.getBoolean("showRiskApprover")) {
            selectionsCSV.write(new String[]{translator.getText("Approver"), "X"});
        }
        if (params.getBoolean("showRiskMessage")) {
            selectionsCSV.write(new String[]{translator.getText("Message"), "X"});
        }
        if (params.getBoolean("showRiskDescription")) {
            selectionsCSV.write(new String[]{translator.getText("Description"), "X"});
        }
        if (params.getBoolean("showRiskMitigationDescription")) {
            selectionsCSV.write(new String[]{translator.getText("Mitigation description"), "X"});
        }
        if (params.getBoolean("showRiskOrigin")) {
            selectionsCSV.write(new String[]{translator.getText("Origin"), "X"});
        }
            
        selectionsCSV.write(new String[]{"", ""});

        //  User details
        if (params.getBoolean("showUserNames")) {
            selectionsCSV.write(new String[]{translator.getText("Users' first and last names"), "X"});
        }
        if (params.getBoolean("showUserEmail")) {
            selectionsCSV.write(new String[]{translator.getText("Users' e-mail address"), "X"});
        }
        if (params.getBoolean("showUserGroup")) {
            selectionsCSV.write(new String[]{translator.getText("Users' user group"), "X"});
        }
        if (params.getBoolean("showUserLockStatus")) {
            selectionsCSV.write(new String[]{translator.getText("Users' lock status"), "X"});
        }
        if (params.getBoolean("showUserType")) {
            selectionsCSV.write(new String[]{translator.getText("User type"), "X"});
        }
        if (params.getBoolean("showUserApprovedForRisk")) {
            selectionsCSV.write(new String[]{translator.getText("User approved"), "X"});
        }
        if (params.getBoolean("showUserReferenceUser")) {
            selectionsCSV.write(new String[]{translator.getText("Reference user"), "X"});
        }

        selectionsCSV.write(new String[]{"", ""});
            
        //  Role details
        if (params.getBoolean("showRoleDescription")) {
            selectionsCSV.write(new String[]{translator.getText("Role description"), "X"});
        }
        if (params.getBoolean("showRoleAssignment")) {
            selectionsCSV.write(new String[]{translator.getText("Role assignments"), "X"});
        }
        if (params.getBoolean("showRoleSapStar")) {
            selectionsCSV.write(new String[]{translator.getText("SAP star license"), "X"});
        }
        if (params.getBoolean("showTcodeDescription")) {
            selectionsCSV.write(new String[]{translator.getText("Tcode description"), "X"});
        }
        if (params.getBoolean("showFuncDescription")) {
            selectionsCSV.write(new String[]{translator.getText("Functionality description"), "X"});
        }
        if (params.getBoolean("showUserUsage")) {
            selectionsCSV.write(new String[]{translator.getText("Tcode Usage"), "X"});
        }
            
        // Org-level rows are written only when the orglvl_analysis feature is on, which defaults
        // to off. They list the considered and include-empty field names for this system and
        // client.
        if (Config.isFeature("orglvl_analysis", false)) {
            Log.log("Org level considerations active");
            // empty row
            selectionsCSV.write(new String[]{"", ""});
            String[] fieldnames = OrgLevel.getFieldNamesConsidered(params.system, params.client);
            if (fieldnames.length > 0) {
                selectionsCSV.write(new String[]{translator.getText("Considered fields"), String.join(", ", fieldnames)});
            }
            fieldnames = OrgLevel.getFieldNamesIncludeEmpty(params.system, params.client);
            if (fieldnames.length > 0) {
                selectionsCSV.write(new String[]{translator.getText("Include empty"), String.join(", ", fieldnames)});
            }
        }
        
        //  Trailing empty rows
        for (int i = 0; i < 5; i++) {
            // Five blank pairs close the sheet, so in non-Excel mode the header row follows after
            // this gap.
            selectionsCSV.write(new String[]{"", ""});
        }
        
    }
}
