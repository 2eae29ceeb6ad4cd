/*
 * Reads the nightly job row of a system and client once, in the constructor, into report flags,
 * active languages and a Settings built from report_params with forced keys added. After a report
 * has been written in English under a base filename, translateReport makes a copy for each active
 * language by translating each CSV cell with Translator, optionally has ReportStarter convert it
 * to Excel, and deletes the intermediate files. The protected constructor lets the role subclass
 * ask for "roles" params and read the role flags.
 */
package ac.dashboard;

import ac.report.tools.Settings;

import cn.Config;
import cn.DB;
import cn.Language;
import cn.Log;
import cn.Translator;
import cn.Utils;
import cn.fendalix.CSVline;
import cn.fendalix.ReportStarter;
import cn.rallalin.Task;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The "AC Settings -> Nightly job" settings of a system and client, from settings_sod_nightly:
 * the report params of the compliance reports, the languages they are made in, and whether they
 * are made. Without a row the reports are made with empty params in the fallback language.
 */
public class DashboardUserSettings {

    /**
     * A fresh object for each instance, so callers may change it. The report is written in
     * English, whose texts are the translation keys, and translateReport makes the languages.
     */
    public final Settings reportParams;

    private final ArrayList<String> activeLanguages = new ArrayList<>();
    /**
     * These flags stay true when there is no row; a failure partway through the row keeps whatever
     * was already read.
     */
    private boolean userReport = true;
    protected boolean roleAnalysis = true;
    protected boolean roleReport = true;

    public DashboardUserSettings(String system, String client) {
        this(system, client, "users");
    }

    /**
     * @param analysis "users" or "roles", the kind of report the params are for
     */
    protected DashboardUserSettings(String system, String client, String analysis) {
        JSONObject params = new JSONObject();
        // try-with-resources closes the statement even on failure; the result set is closed only
        // on the normal path.
        try (PreparedStatement ps = DB.prepareStatement("SELECT * FROM settings_sod_nightly WHERE `system` = ? AND `client` = ?;")) {
            ps.setString(1, system);
            ps.setString(2, client);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                userReport = rs.getBoolean("user_report");
                roleAnalysis = rs.getBoolean("role_analysis");
                roleReport = rs.getBoolean("role_report");
                // An empty report_params column leaves the empty JSON object in place.
                if (!Utils.isEmpty(rs.getString("report_params"))) {
                    params = new JSONObject(rs.getString("report_params"));
                }
                for (Language language : Language.getAvailableLanguages()) {
                    // Each available language has its own boolean column, e.g. language_de for iso
                    // "de". With a row but no column set, no language is active, and
                    // translateReport makes no documents.
                    if (rs.getBoolean("language_" + language.isoString)) {
                        activeLanguages.add(language.isoString);
                    }
                }
            } else {
                Log.log("DashboardUserSettings found no nightly job settings for " + system + " / " + client + ", using defaults.");
                activeLanguages.add(Language.getFallbackLanguage().isoString);
            }
            rs.close();
        } catch (Exception e) {
            Log.log("DashboardUserSettings FAILED to read the nightly job settings for " + system + " / " + client + ", using defaults.");
            Log.logException(e);
            // Resets the params and languages because the failure may come after they were partly
            // filled; the boolean flags are not reset.
            params = new JSONObject();
            activeLanguages.clear();
            activeLanguages.add(Language.getFallbackLanguage().isoString);
        }
        // Written after the stored params, so these keys always override them; language "en" keeps
        // the report in the untranslated key texts.
        params.put("system", system);
        params.put("client", client);
        params.put("language", "en");
        params.put("analysis", analysis);
        params.put("dashboard", "X");
        reportParams = new Settings(params.toString());
    }

    public boolean isLanguageActive(String iso) {
        return activeLanguages.contains(iso);
    }

    public boolean makeReport() {
        return userReport;
    }

    /**
     * Makes <base><iso>.xlsx (or <base><iso>.csv when the params ask for CSV) for each active
     * language from the English report <base>.csv and <base>_selections.csv, which it then
     * deletes.
     */
    public void translateReport(Task task, String baseFilename) {
        String path = Config.getReportPath();
        String logfileparam = "logfile=" + Log.getFilename() + "_content.log ";
        for (Language language : Language.getAvailableLanguages()) {
            if (isLanguageActive(language.isoString)) {
                Log.log("Making " + baseFilename + " in " + language.title + ".");
                Translator translator = Translator.getInstance(language.isoString);
                String name = baseFilename + language.isoString;
                // Every language starts from the same English file, so the English base files are
                // deleted only after the loop.
                translateFile(path + baseFilename + ".csv", path + name + ".csv", translator);
                // For Excel the per-language CSVs only feed the converter and are removed after it
                // runs, whatever its exit code; otherwise the translated CSV is kept as the
                // result.
                if (reportParams.isExcel()) {
                    translateFile(path + baseFilename + "_selections.csv", path + name + "_selections.csv", translator);
                    int exitCode = ReportStarter.convertReport(task, translator, logfileparam, name);
                    Log.log("DashboardUserSettings.translateReport converter returned " + exitCode + " for " + name);
                    delete(path + name + ".csv");
                    delete(path + name + "_selections.csv");
                }
            }
        }
        delete(path + baseFilename + ".csv");
        delete(path + baseFilename + "_selections.csv");
    }

    private static void translateFile(String source, String target, Translator translator) {
        // Both files are read and written as UTF-8. Each line is written with the platform line
        // separator, whatever the source used.
        try (BufferedReader in = Files.newBufferedReader(Paths.get(source), StandardCharsets.UTF_8);
             BufferedWriter out = Files.newBufferedWriter(Paths.get(target), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                out.write(translateLine(line, translator));
                out.write(System.lineSeparator());
            }
        } catch (Exception e) {
            Log.log("DashboardUserSettings FAILED to translate " + source + " to " + target);
            Log.logException(e);
        }
    }

    // Fields end at a ';' outside quotes; a doubled quote inside a quoted field toggles twice.
    private static String translateLine(String line, Translator translator) {
        // Example: Open;"A;B" splits into Open and "A;B", because the second ';' comes while
        // quoted is true. Each field is translated and rejoined with ';'.
        StringBuilder out = new StringBuilder();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                out.append(translateField(field.toString(), translator)).append(';');
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field has no trailing ';', so it is flushed here; an empty line yields one
        // empty field.
        return out.append(translateField(field.toString(), translator)).toString();
    }

    private static String translateField(String field, Translator translator) {
        // Surrounding quotes are removed and doubled quotes undone before the lookup, so "say
        // ""hi""" is looked up as say "hi".
        String text = field.length() > 1 && field.startsWith("\"") && field.endsWith("\"")
                ? field.substring(1, field.length() - 1).replace("\"\"", "\"") : field;
        String translated = translator.getText(text);
        // An untranslated field is returned exactly as read, with its original quoting; only
        // changed text is reformatted by CSVline.formatCSVcontent.
        return translated.equals(text) ? field : CSVline.formatCSVcontent(translated);
    }

    private static void delete(String filename) {
        try {
            Files.deleteIfExists(Paths.get(filename));
        } catch (Exception e) {
            Log.log("DashboardUserSettings FAILED to delete " + filename);
            Log.logException(e);
        }
    }
}
