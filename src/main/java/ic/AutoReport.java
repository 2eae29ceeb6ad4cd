/*
 * Builds a per-risk report for the internal control module and attaches a report file to checks.
 * makeAutoReport loads a risk. When its authorizations load, it runs an analysis over users with a
 * report as listener and converts the output to Excel. Otherwise it writes a short text file
 * saying the risk has no definition. In both cases it returns a file path. attachAutoReport reads
 * a file and stores it base64-encoded as one response and one response file per check id, deleting
 * the file from disk inside the loop.
 */
package ic;

import ac.analysis.AnalysisIterator;
import ac.analysis.AnalyzeEngine;
import ac.analysis.UserIterator;
import ac.dashboard.DashboardUserSettings;
import ac.report.standard.Report;
import ac.risk.Risk;

import cn.Config;
import cn.DB;
import cn.Log;
import cn.Translator;
import cn.fendalix.ReportStarter;
import cn.rallalin.Task;
import cn.rallalin.TaskType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;

class AutoReport {

    static void attachAutoReport(int ac_risk_id, ArrayList<Integer> check_ids, String filename) {
        File file = new File(filename);

        // Does nothing when the file does not exist.
        if (file.exists()) {
            String encoded = "";
            try {
                // The file is read and encoded once, before the loop, so deleting it inside the
                // loop does not change the content stored for later check ids. A read failure is
                // logged and the rows are still written.
                encoded = Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
            } catch (Exception e) {
                Log.log("ac.AutoReport.attachAutoReport FAILED to encode file to a base64 string.");
                Log.logException(e);
            }

            // Prepared for generated keys, so the new response id of each insert can be read back
            // below.
            PreparedStatement response = DB.prepareStatementInsert(
                    "INSERT INTO ic_response (check_id, user, user_role, comment) VALUES (?,'AutoReporter',2,'Auto generated report')");

            // One response row and one file row are written per check id; for example, three ids
            // give three responses, each carrying a copy of the same encoded file.
            for (int check_id : check_ids) {
                try {
                    response.setInt(1, check_id);

                    response.executeUpdate();
                    ResultSet rs = response.getGeneratedKeys();
                    // The file statement is prepared anew for each check id and closed by
                    // try-with-resources, while the response statement is shared across the loop.
                    try (PreparedStatement uploadFile = DB.prepareStatement(
                            "INSERT INTO ic_response_file \n" +
                                    "\t(response_id, comment, file_name, file_type, file) \n" +
                                    "VALUES (\n" +
                                    "?,'Auto generated report',?,'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet',?\n" +
                                    ")")) {
                        while (rs.next()) {
                            uploadFile.setInt(1, rs.getInt(1));
                            // The path passed in by the caller is stored as the file name.
                            uploadFile.setString(2, filename);
                            uploadFile.setString(3, encoded);
                            uploadFile.executeUpdate();
                        }
                    }
                } catch (Exception e) {
                    // A failure for one check id is logged, and the loop goes on with the next id.
                    Log.log("ic.AutoReport FAILED while creating response with report.");
                    Log.logException(e);
                }

                Log.log("ic.AutoReport.attachAutoReport deleting report file " + file.getName() + ".");
                file.delete();
            }
        }
    }

    static String makeAutoReport(Task task, int risk_id, String system, String client) {
        Risk risk = Risk.getById(risk_id);
        // loadAuth decides the branch: true runs the full analysis and conversion, and false
        // produces only the explanatory text file.
        if (risk.loadAuth()) {
            Risk[] risks = { risk };

            ac.report.tools.Settings params = getBaseParams(system, client);
            // Limits the report to this one risk's signature.
            params.setRisks(new String[] { risk.signature });

            Report report = Report.createReport(task, params);

            // The same base name is passed to the report writer and to the converter, and it is
            // reused for the returned .xlsx path.
            String fileName = ReportStarter.getBaseFilename(TaskType.IC_AC_AUTO_REPORT, risk_id);
            report.start(fileName);

            Log.log("Loading user iterator.");
            AnalysisIterator analysisIterator = new UserIterator(params);

            Log.log("Creating engine and adding report listener.");
            AnalyzeEngine engine = new AnalyzeEngine(risks, analysisIterator);
            // The report is registered as a listener before analyze is called, so it receives the
            // analysis results.
            engine.addListener(report);

            Log.log("Starting analysis.");
            engine.analyze();
            Log.log("Finished analysis.");

            Log.log("AutoReport.makeAutoReport should now convert to Excel.");
            Translator translator = Translator.getInstance(params.getLanguageISO());
            String logfileparam = "logfile=" + Log.getFilename() + "_content.log ";

            // The converter's return value is only logged; the .xlsx path is returned whatever
            // value it reports.
            int xlsxReturnValue = ReportStarter.convertReport(task, translator, logfileparam, fileName);
            Log.log("AutoReport.makeAutoReport excel converter returned " + xlsxReturnValue + " for risk " + risk_id);
            return Config.getReportPath() + fileName + ".xlsx";
        }
        else {
            Log.log(risk.toString() + " has no definition");
            // This branch builds the base name with a different type code and adds no extension to
            // the path.
            String fileName = Config.getReportPath() + ReportStarter.getBaseFilename(999, risk_id);
            Path path = Paths.get(fileName);
            
            try {
                // Files.newBufferedWriter with no options creates or truncates the file. A write
                // failure is logged, and the path is still returned.
                BufferedWriter errorFile = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
                errorFile.write(risk.toString() + " has no definition");
                errorFile.close();
            } catch (IOException e) {
                Log.log("AutoReport.makeAutoReport Failed to create error file");
                Log.logException(e);
            }

            return fileName;
        }
    }

    /**
     * Starts from the dashboard report settings for the system and client. It takes the language
     * from this package's own Settings class, since the report settings type is fully qualified,
     * and turns the summary off.
     */
    private static ac.report.tools.Settings getBaseParams(String system, String client) {
        DashboardUserSettings dashboardSettings = new DashboardUserSettings(system, client);
        ac.report.tools.Settings params = dashboardSettings.reportParams;
        params.setLanguageISO(Settings.getSettings(system, client).getLanguage().isoString);
        params.setSummary(false);
        return params;
    }
}
