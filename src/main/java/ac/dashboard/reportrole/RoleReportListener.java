/*
 * Wraps a Report built from the role settings' params. The report is started in the constructor,
 * gets every violation forwarded to it, and is closed when the listener is closed. Static helpers
 * delete the documents of every language and turn the finished English report into per-language
 * documents.
 */
package ac.dashboard.reportrole;

import ac.analysis.AnalysisUser;
import ac.analysis.ViolationListener;
import ac.report.standard.Report;
import ac.report.tools.Settings;
import ac.risk.Violation;

import cn.Config;
import cn.Language;
import cn.Log;
import cn.rallalin.Task;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes the role compliance report in English to RoleAnalysis.getBaseFilename; translateReports
 * then makes one document per active language from it.
 */
class RoleReportListener implements ViolationListener {

    private final Report report;

    RoleReportListener(Task task, Settings reportParams) {
        report = Report.createReport(task, reportParams);
        // The English file is opened as soon as the listener exists, before any violation arrives.
        report.start(RoleAnalysis.getBaseFilename(task.system, task.client));
    }

    @Override
    public boolean violationFound(AnalysisUser user, Violation[] violations) {
        // The report's answer is passed back, so a false from it makes the engine close and detach
        // this listener.
        return report.violationFound(user, violations);
    }

    @Override
    public void close() {
        report.close();
    }

    /**
     * Deletes the role compliance documents of every language.
     */
    static void deleteOldReports(String system, String client) {
        String base = Config.getReportPath() + RoleAnalysis.getBaseFilename(system, client);
        for (Language language : Language.getAvailableLanguages()) {
            // Both extensions are tried for every language, since the params decide between .xlsx
            // and .csv; a missing file is not an error.
            for (String extension : new String[] { ".xlsx", ".csv" }) {
                try {
                    Files.deleteIfExists(Paths.get(base + language.isoString + extension));
                } catch (Exception e) {
                    Log.log("RoleReportListener.deleteOldReports FAILED on " + base + language.isoString + extension);
                    Log.logException(e);
                }
            }
        }
    }

    static void translateReports(Task task, DashboardRoleSettings settings) {
        // Reads the English report written under the same base filename, so it must run after
        // close.
        settings.translateReport(task, RoleAnalysis.getBaseFilename(task.system, task.client));
    }
}
