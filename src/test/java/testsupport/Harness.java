package testsupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Starts the programs as their users do: a child java on the packaged layout Java/CNS.jar and
 * Java/lib, with an ini file and a database of the test's own, made from db/schema.sql.
 */
public final class Harness {
    /**
     * The ini's database login; the same user also drops and creates the test databases, so it
     * needs rights on the whole server.
     */
    public static final String DB_USER = "security";
    public static final String DB_PASSWORD = "security";
    /** GreenMail's port; -DsmtpPort=N lets two test runs share the machine. */
    public static final int SMTP_PORT = Integer.getInteger("smtpPort", 3025);
    /** Prefix of the tests' databases; -DdbPrefix=x_ lets two test runs share the server. */
    public static final String DB_PREFIX = System.getProperty("dbPrefix", "sec_");

    /**
     * GreenMail on SMTP_PORT, with the login the ini's SMTP settings use.
     */
    public static GreenMailExtension greenMail() {
        return new GreenMailExtension(new ServerSetup(SMTP_PORT, "127.0.0.1", "smtp"))
                .withConfiguration(GreenMailConfiguration.aConfig().withUser("security", "security"));
    }

    public final String database;
    public final Path dir;
    public final Path ini;
    public final Path reports;
    public final Path logs;

    /**
     * Creates the database DB_PREFIX<name> (sec_<name>) from db/schema.sql and an ini pointing at it; extra lines go
     * into its [main] section. Child programs get 3G of heap, as apm.ini gives them: the analysis
     * engine wants 2.5 GB free (Memory.ok4Analysis).
     */
    public Harness(String name, String... extraIniLines) throws Exception {
        // The name goes into DROP and CREATE unquoted, so it must be a plain identifier;
        // "Dashboard" gives sec_dashboard.
        database = DB_PREFIX + name.toLowerCase();
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", DB_USER, DB_PASSWORD);
             Statement s = c.createStatement()) {
            // Dropping first lets a rerun with the same name start from an empty schema, whatever
            // the last run left.
            s.execute("DROP DATABASE IF EXISTS " + database);
            s.execute("CREATE DATABASE " + database + " CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");
        }
        // The mysql client must be on the PATH; it runs the whole script, and stderr is merged so
        // a failure message carries its error.
        Process p = new ProcessBuilder("mysql", "-h127.0.0.1", "-P3306", "-u" + DB_USER, "-p" + DB_PASSWORD, database)
                .redirectInput(new File("db/schema.sql")).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the child.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("Loading db/schema.sql failed: " + out);
        }
        // A new temp directory for each Harness; it is never deleted, so reports and logs stay for
        // a look after a failure.
        dir = Files.createTempDirectory("sec_" + name);
        reports = Files.createDirectory(dir.resolve("reports"));
        logs = Files.createDirectory(dir.resolve("logs"));
        ini = dir.resolve("apm.ini");
        List<String> lines = new ArrayList<>(List.of("[main]",
                "resources.db.params.host = 127.0.0.1", "resources.db.params.port = 3306",
                "resources.db.params.dbname = " + database,
                "resources.db.params.username = " + DB_USER, "resources.db.params.password = " + DB_PASSWORD,
                "resources.smtp.params.host = 127.0.0.1", "resources.smtp.params.port = " + SMTP_PORT,
                "resources.smtp.params.auth = 1", "resources.smtp.params.ssl = 0",
                "resources.smtp.params.username = security", "resources.smtp.params.password = security",
                "resources.file.report_path = " + reports, "resources.file.background_log_path = " + logs,
                "resources.java.executable = java", "resources.java.memory.xmx = 3G",
                "l10n.fallback_language = en"));
        // Added after the defaults, and still in [main], the only section header written.
        lines.addAll(List.of(extraIniLines));
        Files.write(ini, lines);
    }

    /**
     * Runs a main class with the given arguments (inifile= and user=test come first) and returns
     * its exit code.
     */
    public int run(String mainClass, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("java", "-cp", "Java/CNS.jar" + File.pathSeparator + "Java/lib/*", mainClass,
                "inifile=" + ini, "user=test", "logfile=" + mainClass.replaceAll(".*\\.", "") + ".log"));
        command.addAll(List.of(args));
        // stdout.txt is overwritten by each run; log() shows the last one.
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dir.resolve("stdout.txt").toFile()).start();
        // A hung child is killed, so one test cannot block the whole build.
        if (!p.waitFor(5, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new IllegalStateException(mainClass + " did not end in 5 minutes");
        }
        return p.exitValue();
    }

    public Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + database, DB_USER, DB_PASSWORD);
    }

    /**
     * Runs one statement with the values as parameters; returns the generated key of an insert, or
     * the update count.
     */
    public int exec(String sql, Object... values) throws SQLException {
        // With an auto-increment insert the first generated key is returned, even for a multi-row
        // insert; without keys, the update count. Both are ints, so callers must know which they
        // get.
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            int count = ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getInt(1) : count;
            }
        }
    }

    /**
     * The rows of a query, each as an array of its column values as strings.
     */
    public List<String[]> query(String sql, Object... values) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    String[] row = new String[columns];
                    for (int i = 0; i < columns; i++) {
                        // SQL NULL gives a null element, which String.join prints as "null";
                        // queries use IFNULL to get a readable marker.
                        row[i] = rs.getString(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * The cells of each sheet of an xlsx workbook as text, by sheet name; one list per row, an
     * empty one for a missing row.
     */
    public static Map<String, List<List<String>>> sheets(InputStream xlsx) throws IOException {
        Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
        DataFormatter f = new DataFormatter();
        try (XSSFWorkbook wb = new XSSFWorkbook(xlsx)) {
            for (Sheet sheet : wb) {
                List<List<String>> rows = new ArrayList<>();
                // getLastRowNum is an index, hence <=. Rows that are missing still add an empty
                // list, so list positions match sheet rows.
                for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    List<String> cells = new ArrayList<>();
                    // getLastCellNum is one past the last cell's index; blank cells inside a row
                    // keep their column.
                    for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                        cells.add(f.formatCellValue(row.getCell(c)));
                    }
                    rows.add(cells);
                }
                sheets.put(sheet.getSheetName(), rows);
            }
        }
        return sheets;
    }

    /**
     * Expected rows written as "a|b|c", one string a row.
     */
    public static List<List<String>> rows(String... rows) {
        List<List<String>> list = new ArrayList<>();
        for (String row : rows) {
            // Limit -1 keeps trailing empty cells: "a|b|" gives three cells, "ALICE|Z_FI||FB01|2"
            // five with an empty third.
            list.add(List.of(row.split("\\|", -1)));
        }
        return list;
    }

    /**
     * The text of a log file the program wrote, for failure messages.
     */
    public String log(String name) throws IOException {
        Path file = logs.resolve(name);
        // Call only after run(): stdout.txt is created by it, and reading it throws otherwise.
        return (Files.exists(file) ? Files.readString(file) : "(no " + name + ")") + "\n--- stdout:\n" + Files.readString(dir.resolve("stdout.txt"));
    }
}
