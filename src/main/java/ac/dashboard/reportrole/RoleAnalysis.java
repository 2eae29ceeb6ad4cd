package ac.dashboard.reportrole;

import ac.analysis.AnalysisIterator;
import ac.analysis.AnalyzeEngine;
import ac.analysis.RoleIterator;
import ac.risk.Risk;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.rallalin.Task;

/**
 * Entry point of the role analysis task; the exit code reports the outcome to the caller.
 */
public class RoleAnalysis {

    public static String getExecutionString(){
        return Config.getJavaStandardIncludes() + " ac/dashboard/reportrole/RoleAnalysis ";
    }

	public static void main(String[] args) {

        Arguments myArgs = Arguments.handle(args);
        // The task id comes from the "taskid" argument and decides system and client for the whole
        // run.
        Task task = Task.getById(myArgs.getInt("taskid"));
        
        // Get information regarding generating reports etc
        DashboardRoleSettings settings = new DashboardRoleSettings(task.system, task.client);
        if(settings.doAnalysis()){
            // Get active risks
            Risk[] risks = Risk.getActiveReportRisks(settings.reportParams);

            Log.log("Loading dummy users for role report.");
            
            AnalysisIterator analysisIterator = new RoleIterator(settings.reportParams);
        
            // Create engine to handle everything
            Log.log("Creating engine.");
            AnalyzeEngine engine = new AnalyzeEngine(risks, analysisIterator);


            // create role calculations listener
            Log.log("Creating role calculations listener.");
            RoleViolationAnalyzer violationAnalyzer = new RoleViolationAnalyzer(task.system, task.client);
            // The role violation analyzer is always added, so dashboard statistics are written
            // whether or not a report is made.
            engine.addListener(violationAnalyzer);
            // Never set to true, so exit code 2 below is not reached.
            boolean isPartial = false; 

            //if making report add a RoleReportListener
            RoleReportListener.deleteOldReports(task.system, task.client);
            if(settings.makeReport()){
                // create report listener
                Log.log("Adding report listener.");
                RoleReportListener reportListener = new RoleReportListener(task, settings.reportParams);
                engine.addListener(reportListener);

                // Run analysis
                engine.analyze();

                // Translate the report for each language
                RoleReportListener.translateReports(task, settings);
            //if not making report dont add anything
            }else{
                Log.log("NOT adding report listener due to Nightly Job settings where report is turned off.");     
                // Run analysis
                engine.analyze();
            }

            // Finished
            DB.close();
            Log.close();

            if (settings.reportParams.isExcel() && isPartial) {
                System.exit(2);
            }
            if (engine.isLowMemory()) {
                // Exit code 3 marks a run where the engine reported low memory.
                System.exit(3);
            }
            //Exit normal ending the process
            System.exit(0);
        }else{
            Log.log("Role analysis is turned off in AC settings.");
            Log.log("Role analysis can be turned back on in AC Settings->Nightly job.");
            // Finished
            DB.close();
            Log.close();
            //Exit normal ending the process. But dont create reports when role analysis is turned off.
            System.exit(0);
        }
    }

    // Example: returns "AC_RoleCompliance_DUMMY_100_"
    public static String getBaseFilename(String system, String client) {
        // Ends with an underscore so callers can append a suffix directly.
        StringBuilder sb = new StringBuilder();
        sb.append("AC_RoleCompliance");
        sb.append('_');
        sb.append(system);
        sb.append('_');        
        sb.append(client);
        sb.append('_');
        
        return sb.toString();
    }

}
