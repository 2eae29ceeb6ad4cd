/*
 * Each test builds its own database, seeds it through UmSeed and queues a UM report task with the
 * parameters the front end sends. It then reads the result. excel checks that the task ended
 * complete, with reportFilename set to UM_Report_<id>.xlsx under reports. It returns the
 * Selections and Data sheets in that order, and data gives the sorted rows below the header. The
 * types covered are NI in four groupings, RU as CSV plus a start that fails, FU, SS and UR.
 */
package um.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import testsupport.Harness;

/**
 * The UM report types (task type 0) started through cn.fendalix.ReportStarter as the front end
 * queues them, on the data of UmSeed.
 */
class UmReportTest {
    @Test
    void roleBasedReportInEachGrouping() throws Exception {
        Harness h = new Harness("ni");
        new UmSeed(h);

        // Grouping b is reported as Details Both. It gives one row per user, role and tcode,
        // including tcodes with 0 days used.
        Map<String, List<List<String>>> both = excel(h, UmSeed.start(h, UmSeed.params("NI", "group", "b")));
        assertEquals("Role", UmSeed.selection(both.get("Selections"), "Type"));
        assertEquals("Both", UmSeed.selection(both.get("Selections"), "Details"));
        assertEquals("4 / 31", UmSeed.selection(both.get("Selections"), "Days with usage data"));
        assertEquals(List.of("User", "Role", "Composite", "Tcode", "Days used"), both.get("Data").get(0));
        assertEquals(Harness.rows("ALICE|Z_FI||FB01|2", "ALICE|Z_FI||FB03|0", "BOB|Z_FI||FB01|0", "BOB|Z_FI||FB03|1", "CAROL|Z_HR||PA20|1"),
                data(both));

        // The user group list mixes a string and a number, and the program must accept both.
        Map<String, List<List<String>>> user = excel(h, UmSeed.start(h, UmSeed.params("NI", "group", "u",
                "userGroup", new JSONArray().put("FIN").put(10), "excludeUsersLocked", "X")));
        assertEquals("FIN, 10", UmSeed.selection(user.get("Selections"), "User groups"), "a numeric group is read as its text");
        assertEquals(List.of("User", "Role", "Composite", "Tcodes assigned", "Tcodes used"), user.get("Data").get(0));
        assertEquals(Harness.rows("ALICE|Z_FI||2|1"), data(user), "FIN without the locked BOB");

        // The wildcard Z_F* selects Z_FI only, so Z_HR's PA20 is absent.
        Map<String, List<List<String>>> tcode = excel(h, UmSeed.start(h, UmSeed.params("NI", "group", "t", "role", new JSONArray().put("Z_F*"))));
        assertEquals(List.of("Role", "Composite", "Tcode", "Users with role assigned", "Users who have used tcode"), tcode.get("Data").get(0));
        assertEquals(Harness.rows("Z_FI||FB01|2|1", "Z_FI||FB03|2|1"), data(tcode), "one row per role and tcode");

        // Grouping n gives one row per role, counting users and tcodes.
        Map<String, List<List<String>>> none = excel(h, UmSeed.start(h, UmSeed.params("NI", "group", "n", "excludeUsersExpired", "X")));
        assertEquals(List.of("Role", "Composite", "Users with role assigned", "Users who have used role", "Tcodes assigned", "Tcodes used"),
                none.get("Data").get(0));
        assertEquals(Harness.rows("Z_FI||2|2|2|2"), data(none), "Z_HR's only user CAROL has expired");
    }

    @Test
    void usageReportAsCsv() throws Exception {
        Harness h = new Harness("ru");
        new UmSeed(h);
        // outputFormat 2 produces a CSV report instead of the xlsx.
        int id = UmSeed.start(h, UmSeed.params("RU", "group", "b", "outputFormat", 2, "excludeUsersLocked", "X"));

        assertEquals(2, UmSeed.status(h, id));
        assertFalse(Files.exists(h.reports.resolve("UM_Report_" + id + ".xlsx")));
        List<List<String>> lines = UmSeed.csv(h.reports.resolve("UM_Report_" + id + ".csv"));
        assertEquals("Usage", UmSeed.selection(lines, "Type"));
        // indexOf returns -1 when the header is missing and 0 when nothing comes before it; both
        // values fail the next check.
        int header = lines.indexOf(List.of("User", "Tcode", "Program", "Type", "Days used"));
        assertTrue(header > 0, "selections first, then the data: " + lines);
        assertEquals(Harness.rows("ALICE|FB01|SAPMFB01|DIA|2", "CAROL|PA20|SAPMPA20|DIA|1"), lines.subList(header + 1, lines.size()),
                "January only, without the locked BOB");

        // A report whose program cannot be started ends failed, not complete.
        Files.writeString(h.ini, "resources.java.executable = /nonexistent/java\n", StandardOpenOption.APPEND);
        // The task is queued with status 1 and no excludeUsersLocked, and exec returns its
        // generated id.
        int failed = h.exec("INSERT INTO queue_task (type, user, `system`, client, params, attributes, status) VALUES (0, 'test', 'DEV', '100', ?, '{}', 1)",
                UmSeed.params("RU", "group", "b", "outputFormat", 2).toString());
        // ReportStarter itself exits with 1, and the task ends with status 4 rather than 2.
        assertEquals(1, h.run("cn.fendalix.ReportStarter", "taskid=" + failed), h.log("ReportStarter.log"));
        assertEquals(4, UmSeed.status(h, failed));
    }

    @Test
    void fioriReport() throws Exception {
        Harness h = new Harness("fu");
        new UmSeed(h);
        // The pattern *O* matches BOB and CAROL. addMonthOfLastUsage adds the Last usage column.
        Map<String, List<List<String>>> out = excel(h, UmSeed.start(h, UmSeed.params("FU", "group", "b",
                "user", new JSONArray().put("*O*"), "addMonthOfLastUsage", "X")));

        assertEquals("Fiori", UmSeed.selection(out.get("Selections"), "Type"));
        assertEquals(List.of("System", "Client", "Username", "Fiori", "Fiori link", "Last usage"), out.get("Data").get(0));
        assertEquals(Harness.rows("DEV|100|BOB|F1234|#Supplier-display|2024-01-05"), data(out), "*O* is BOB and CAROL; CAROL's use is before January");
    }

    @Test
    void sapStarReport() throws Exception {
        Harness h = new Harness("ss");
        new UmSeed(h);
        // The SS report takes no grouping, only the expired-user filter.
        Map<String, List<List<String>>> out = excel(h, UmSeed.start(h, UmSeed.params("SS", "excludeUsersExpired", "X")));

        assertEquals("SAP Star", UmSeed.selection(out.get("Selections"), "Type"));
        assertEquals(List.of("Username", "SAP Star license", "SAP Star license usage"), out.get("Data").get(0));
        // current step from um_dash_star_user; by usage the lowest step of the roles whose tcodes were used
        assertEquals(Harness.rows("ALICE|Functional|Functional", "BOB|Professional|Functional"), data(out));
    }

    @Test
    void roleUsageMatchReport() throws Exception {
        Harness h = new Harness("ur");
        new UmSeed(h);
        // The user array limits the report to ALICE and CAROL.
        Map<String, List<List<String>>> out = excel(h, UmSeed.start(h, UmSeed.params("UR", "user", new JSONArray().put("ALICE").put("CAROL"))));

        assertEquals("Role-usage matching", UmSeed.selection(out.get("Selections"), "Type"));
        assertEquals(List.of("User", "Role", "Tcodes used", "Tcodes used in role", "Tcodes in role", "Coverage"), out.get("Data").get(0));
        assertEquals(Harness.rows("ALICE|Z_FI|1|1|2|100%", "CAROL|Z_HR|1|1|1|100%"), data(out));
    }

    /** Checks the task ended complete with its xlsx named in the attributes, and returns the sheets. */
    private static Map<String, List<List<String>>> excel(Harness h, int id) throws Exception {
        // Status 2 marks a complete task. The content log is passed as the message so a failure
        // shows it.
        assertEquals(2, UmSeed.status(h, id), h.log("ReportStarter_content.log"));
        Path xlsx = h.reports.resolve("UM_Report_" + id + ".xlsx");
        assertEquals(xlsx.toString(), new JSONObject(h.query("SELECT attributes FROM queue_task WHERE id = ?", id).get(0)[0]).getString("reportFilename"));
        Map<String, List<List<String>>> sheets = Harness.sheets(Files.newInputStream(xlsx));
        // The map keeps workbook order, so this checks both the names and the order of the sheets.
        assertEquals(List.of("Selections", "Data"), new ArrayList<>(sheets.keySet()));
        return sheets;
    }

    /** The data rows below the header, sorted. */
    private static List<List<String>> data(Map<String, List<List<String>>> sheets) {
        // The copy keeps the sort from changing the list held in the map, since subList is a view
        // of it.
        List<List<String>> rows = new ArrayList<>(sheets.get("Data").subList(1, sheets.get("Data").size()));
        // Rows are sorted by their list text, such as [ALICE, Z_FI, , FB01, 2], which makes the
        // expected order independent of the program's output order.
        rows.sort(Comparator.comparing(Object::toString));
        return rows;
    }
}
