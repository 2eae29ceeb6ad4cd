/*
 * Writes an apm.ini into a temporary directory and hands it to Arguments once, then checks what
 * Config, Language and Log read from it. The tests depend on that shared global setup done before
 * all of them. Frequency is tested on its own, through calendar periods and overdue checks.
 * CSVline is tested by writing a small file and comparing its raw lines.
 */
package cn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.fendalix.CSVfile;
import cn.fendalix.CSVline;

/**
 * The rules the jobs rest on: reading arguments and apm.ini, Frequency's periods, CSVline's
 * prefix handling.
 */
class CoreRulesTest {
    /**
     * The directory is static because readIni fills it before any test runs, and the tests then
     * read the ini and log file from it.
     */
    static Path dir;

    @BeforeAll
    static void readIni() throws Exception {
        dir = Files.createTempDirectory("sec_rules");
        Path ini = dir.resolve("apm.ini");
        // Only [main] and the section named after the user are expected to be read. The [other]
        // section's 9G never wins, while [alice]'s 2G overrides main's 1G.
        Files.write(ini, List.of("[main]", "resources.db.params.host = 127.0.0.1", "resources.file.report_path = " + dir,
                "resources.file.background_log_path = " + dir, "resources.smtp.params.username = 'REMOTE_USER'",
                "resources.java.memory.xmx = 1G", "feature.rolejournal = 1", "feature.other = 0",
                "; resources.java.executable = commented", "[other]", "resources.java.memory.xmx = 9G",
                "[alice]", "resources.java.memory.xmx = 2G", "l10n.fallback_language = DE"));
        // Arguments take the form key=value. "loose" has no '=', so get returns null for it, and
        // getInt of the absent "system" returns 0.
        Arguments args = Arguments.handle(new String[]{"inifile=" + ini, "user=alice", "taskid=42", "logfile=rules.log", "loose"});
        assertEquals(42, args.getInt("taskid"));
        assertEquals(0, args.getInt("system"));
        assertNull(args.get("loose"));
    }

    @Test
    void iniReadsMainAndTheUsersSectionOnly() throws Exception {
        assertEquals("2G", Config.getJavaXmx());
        // The ini's quoted REMOTE_USER is expected to resolve to the user argument, alice.
        assertEquals("alice", Config.getMailUsername());
        // The DE from the user's section comes back in lower case.
        assertEquals("de", Config.getFallbackLanguageISO());
        assertEquals(Language.getLanguage("de"), Language.getFallbackLanguage());
        // A null language code falls back to the fallback language.
        assertEquals("de", Language.getLanguage(null).isoString);
        assertEquals("null ", Config.getJavaExecutionPath(), "a commented line is not read");
        // The ini value decides over the given default, both for 1 against false and for 0 against
        // true.
        assertTrue(Config.isFeature("rolejournal", false));
        assertFalse(Config.isFeature("other", true));
        Log.log("written");
        // logfile=rules.log gives the name "rules", and the file is written into
        // background_log_path.
        assertEquals("rules", Log.getFilename());
        assertTrue(Files.readString(dir.resolve("rules.log")).contains("written"));
    }

    @Test
    void frequencyPeriodsFollowTheCalendar() {
        Frequency monthly = new Frequency(3);
        // Code 3 gives the month around the date. For a February day in a leap year, the period
        // runs from the 1st to the 29th.
        monthly.findTimePeriod(Date.valueOf("2024-02-10"));
        assertEquals(Date.valueOf("2024-02-01"), monthly.getPeriodStart());
        assertEquals(Date.valueOf("2024-02-29"), monthly.getPeriodEnd());
        Frequency weekly = new Frequency(2);
        // Code 2 starts the week on Monday, so a Saturday maps to the Monday five days earlier.
        weekly.findTimePeriod(Date.valueOf("2024-02-10"));
        assertEquals(Date.valueOf("2024-02-05"), weekly.getPeriodStart());
        Frequency quarterly = new Frequency(4);
        // Code 4 gives the calendar quarter: a May day yields the whole second quarter.
        quarterly.findTimePeriod(Date.valueOf("2024-05-20"));
        assertEquals(Date.valueOf("2024-04-01"), quarterly.getPeriodStart());
        assertEquals(Date.valueOf("2024-06-30"), quarterly.getPeriodEnd());

        LocalDate today = LocalDate.now();
        // With no last date, the monthly instance counts as overdue. A date in the previous month
        // is overdue, while the first day of the current month is not.
        assertTrue(monthly.isOverdue(null));
        assertTrue(monthly.isOverdue(Date.valueOf(today.withDayOfMonth(1).minusDays(1))));
        assertFalse(monthly.isOverdue(Date.valueOf(today.withDayOfMonth(1))));
        // For code 1, today is not overdue but yesterday is.
        assertFalse(Frequency.isOverdue(Date.valueOf(today), 1));
        assertTrue(Frequency.isOverdue(Date.valueOf(today.minusDays(1)), 1));
        // An unhandled code with a null date is not overdue, unlike the instance method above.
        assertFalse(Frequency.isOverdue(null, 9));
    }

    @Test
    void csvLineKeepsItsPrefixBetweenWrites() throws Exception {
        CSVfile file = new CSVfile("lines.csv", true);
        CSVline line = new CSVline(file, 3);
        line.add("user");
        // start fixes the fields added so far as a prefix that stays after write.
        line.start();
        // This value contains ';', so it is written in quotes.
        line.add("role;1");
        assertTrue(line.write());
        line.add("role2");
        line.add("x");
        // reset drops the fields after the prefix, so role2 and x never reach the file.
        line.reset();
        line.add("role3");
        // set places the value at index 2, and its quote is doubled inside quotes.
        line.set(2, "a\"b");
        line.write();
        // clear drops the prefix as well, so the next line starts fresh.
        line.clear();
        line.add("other");
        line.write();
        file.close();
        // Each line is padded to its 3 columns and ends with ';', so a single field gives
        // other;;;.
        assertEquals(List.of("user;\"role;1\";;", "user;role3;\"a\"\"b\";", "other;;;"), Files.readAllLines(Path.of(file.getFilename())));
        assertEquals(3, file.getLineCount());
    }
}
