/*
 * Runs one AC risk report task in its own process. It loads the task by the "taskid" argument and
 * builds Settings from the task params. It then starts a Report on the task's base filename and
 * runs AnalyzeEngine over the active risks, with a user or role iterator and the report as the
 * listener. Finally it closes the database and the log and exits with the resulting code.
 */
package ac.report.standard;

import ac.analysis.AnalysisIterator;
import ac.analysis.AnalyzeEngine;
import ac.analysis.RoleIterator;
import ac.analysis.UserIterator;
import ac.report.tools.Settings;
import ac.risk.Risk;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.fendalix.ReportStarter;
import cn.rallalin.Task;
import cn.rallalin.TaskType;

/**
 * The AC risk report (task type 7) that ReportStarter runs in its own JVM. It writes
 * AC_RiskAnalysis_<id>.csv (and _selections.csv) and exits 0, 1 on error or 2 when partial.
 */
public class ReportHandler {

    public static String getExecutionString() {
        // Ends with a space, so arguments can follow the class name.
        return Config.getJavaStandardIncludes() + " ac/report/standard/ReportHandler ";
    }

    public static void main(String[] args) {
        Arguments myArgs = Arguments.handle(args);
        int exitCode = 0;
        try {
            Task task = Task.getById(myArgs.getInt("taskid"));
            Settings params = new Settings(task.params);

            Risk[] risks = Risk.getActiveReportRisks(params);

            Report report = Report.createReport(task, params);
            // Started before any user is read; the engine then feeds it violations through the
            // listener interface.
            report.start(ReportStarter.getBaseFilename(TaskType.AC_REPORT, task.id));

            AnalysisIterator analysisIterator = params.isUserReport() ? new UserIterator(params) : new RoleIterator(params);

            AnalyzeEngine engine = new AnalyzeEngine(risks, analysisIterator);
            engine.addListener(report);
            Log.log("Starting analysis.");
            engine.analyze();
            Log.log("Finished analysis.");

            // Either the engine or the Excel output being partial gives 2; otherwise exitCode
            // stays 0.
            if (engine.isPartial() || report.isExcelPartial()) {
                exitCode = 2;
            }
        } catch (Exception e) {
            Log.log("ac.report.standard.ReportHandler FAILED!");
            Log.logException(e);
            exitCode = 1;
        }

        // Runs after success and failure alike, before System.exit ends the JVM with the code.
        DB.close();
        Log.close();
        System.exit(exitCode);
    }
}
