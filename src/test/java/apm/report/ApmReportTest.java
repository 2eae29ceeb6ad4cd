/*
 * Seeds two projects that share one system and client, then runs APM reports 1 to 5 and 7 for PRJ1
 * and compares each one's rows with expected tables. Every report call inserts its own queue_task,
 * starts the report starter as a separate program with that task id, and reads back either the
 * single sheet of the xlsx file or the ';' CSV file. As a result, every assertion compares plain
 * string rows, whatever the output format. Because each call adds a task, the highest task id
 * names the file of the last report run, which the final check reopens to read a cell type.
 */
package apm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import testsupport.Harness;

/**
 * The APM reports (task type 13) started through cn.fendalix.ReportStarter. Project PRJ1 is
 * selected; PRJ2, its issue and the /APPLISOL/ role must stay out, and report 7 shows only the
 * issue without a project.
 */
class ApmReportTest {
    @Test
    void eachReportGivesTheRowsOfTheSelectedProject() throws Exception {
        Harness h = new Harness("apm");
        // Both projects use DEV/100, so only the selected project keeps PRJ2's rows out.
        h.exec("INSERT INTO cehior_auth_proj_header VALUES ('PRJ1', 'DEV', '100', '2024-01-01', '2024-12-31'), ('PRJ2', 'DEV', '100', '2024-01-01', '2024-12-31')");
        // TESTER1 also holds the /APPLISOL/ role, yet reports 1 and 5 expect a single row for
        // Z_FI.
        h.exec("INSERT INTO cehior_auth_proj_test_roller (proj_name, `system`, client, user, rolle) VALUES"
                + " ('PRJ1', 'DEV', '100', 'TESTER1', 'Z_FI'), ('PRJ1', 'DEV', '100', 'TESTER1', '/APPLISOL/X'), ('PRJ2', 'DEV', '100', 'TESTER2', 'Z_HR')");
        // FB99 has an empty last column and shows up in no report. FB02 has no use row and appears
        // only in report 4, as Not started with empty Dynpros, although it was inserted last.
        h.exec("INSERT INTO cehior_auth_proj_roller_tcode VALUES ('PRJ1', 'DEV', '100', 'Z_FI', 'FB01', 'X'), ('PRJ1', 'DEV', '100', 'Z_FI', 'FB03', 'X'),"
                + " ('PRJ1', 'DEV', '100', 'Z_FI', 'FB99', ''), ('PRJ2', 'DEV', '100', 'Z_HR', 'PA20', 'X'), ('PRJ1', 'DEV', '100', 'Z_FI', 'FB02', 'X')");
        // Report 1 counts these use rows. FB01 accepted and FB03 NULL give 2 total, 1 not started
        // and 1 accepted, so % Completed is 1 of 2 = 50. The last value becomes the Dynpros column
        // of report 4.
        h.exec("INSERT INTO cehior_auth_proj_test_rolle_use VALUES ('PRJ1', 'DEV', '100', 'TESTER1', 'Z_FI', 'FB01', 'accepted', 3),"
                + " ('PRJ1', 'DEV', '100', 'TESTER1', 'Z_FI', 'FB03', NULL, 0), ('PRJ2', 'DEV', '100', 'TESTER2', 'Z_HR', 'PA20', NULL, 2)");
        h.exec("INSERT INTO cehior_auth_proj_test_user VALUES ('PRJ1', 'DEV', '100', 'TESTER1', 'Tina', 'Tester', 'Init1'), ('PRJ2', 'DEV', '100', 'TESTER2', 'Tom', 'Test', 'Init2')");
        // The two trace rows supply report 1's first and latest execution times.
        h.exec("INSERT INTO trace_tcodes_header VALUES ('PRJ1', 'TESTER1', 'FB01', '2024-02-01 10:00:00'), ('PRJ1', 'TESTER1', 'FB01', '2024-02-03 11:00:00')");
        h.exec("INSERT INTO cehior_auth_resp VALUES ('R1', 'r1@example.com', 'Basis team')");
        // U1 belongs to PRJ1, U3 belongs to PRJ2 and is never expected, and U2 has a NULL project,
        // so it appears only in report 7. The date and time columns come back as one timestamp,
        // and the lower-case status comes back capitalised.
        h.exec("INSERT INTO cehior_auth_header (unikid, serial_no, `system`, client, user, fornavn, efternavn, tcode, description, dato, tid, status, responsible, container, proj_name) VALUES"
                + " ('U1', '1', 'DEV', '100', 'TESTER1', 'Tina', 'Tester', 'FB01', 'Cannot post', '20240205', '101500', 'new', 'R1', 'TC1', 'PRJ1'),"
                + " ('U2', '2', 'DEV', '100', 'ALICE', 'Alice', 'A', 'SU01', 'Cannot see users', '20240206', '090000', 'solved', 'R1', '', NULL),"
                + " ('U3', '3', 'DEV', '100', 'TESTER2', 'Tom', 'Test', 'PA20', 'HR', '20240207', '090000', 'analyze', 'R1', '', 'PRJ2')");
        // U1 has two field values, so reports 2 and 3 each give two rows for it. Report 2 keeps
        // BUKRS first, while report 3 lists BLART first.
        h.exec("INSERT INTO cehior_auth_obj_value VALUES ('U1', 'F_BKPF_BUK', 'BUKRS', '1000'), ('U1', 'F_BKPF_BUK', 'BLART', 'SA'),"
                + " ('U2', 'M_MATE_WRK', 'WERKS', '1E01'), ('U3', 'P_ORGIN', 'INFTY', '0002')");
        // exec returns the generated id, which links the comment to this event. The Comments
        // column then shows the event timestamp, its user and the text.
        int event = h.exec("INSERT INTO issue_event (issue_id, `timestamp`, user, `system`, client, event_type) VALUES ('U1', '2024-02-05 12:00:00', 'R1', 'DEV', '100', 5)");
        h.exec("INSERT INTO issue_comment VALUES (?, 'Please check')", event);
        // These two strings frame report 2's field and value columns, so both expected rows share
        // everything except those two cells.
        String issue1 = "Cannot post|2024-02-05 10:15:00|R1|Basis team|FB01|F_BKPF_BUK|";
        String tina = "|New|1|TC1|TESTER1|Tina|Tester|2024-02-05 12:00:00 R1: Please check";

        assertEquals(Harness.rows("Project|Role|First execution|Latest execution|Tcodes total|Tcodes not started|Tcodes started|Tcodes rejected|Tcodes accepted|% Completed|System|Client",
                "PRJ1|Z_FI|2024-02-01 10:00:00|2024-02-03 11:00:00|2|1|0|0|1|50|DEV|100"), report(h, 1, true));
        // Report 2 is read as CSV, the only report here whose T.C. column carries the issue's
        // container.
        assertEquals(Harness.rows("Project|Description|Timestamp|Responsible|Responsible text|Tcode|Object|Field|Value|Status|Issue|T.C.|Username|First name|Last name|Comments",
                "PRJ1|" + issue1 + "BUKRS|1000" + tina, "PRJ1|" + issue1 + "BLART|SA" + tina), report(h, 2, false));
        assertEquals(Harness.rows("Project|Description|Tcode//Service|Object|Field|Value|Issue|Ext. issue no.|User|First name|Last name|Status|Responsible|Responsible text|Master|System|Client|Comments",
                "PRJ1|Cannot post|FB01|F_BKPF_BUK|BLART|SA|1||TESTER1|Tina|Tester|New|R1|Basis team||DEV|100|2024-02-05 12:00:00 R1: Please check",
                "PRJ1|Cannot post|FB01|F_BKPF_BUK|BUKRS|1000|1||TESTER1|Tina|Tester|New|R1|Basis team||DEV|100|2024-02-05 12:00:00 R1: Please check"),
                report(h, 3, true));
        // Report 4 lists one row per role tcode, sorted by tcode, with the usage status turned
        // into words.
        assertEquals(Harness.rows("Project|User|First name|Last name|Role|Tcode/Service|Status|Dynpros|System|Client",
                "PRJ1|TESTER1|Tina|Tester|Z_FI|FB01|Accepted|3|DEV|100", "PRJ1|TESTER1|Tina|Tester|Z_FI|FB02|Not started||DEV|100",
                "PRJ1|TESTER1|Tina|Tester|Z_FI|FB03|Not started|0|DEV|100"), report(h, 4, false));
        assertEquals(Harness.rows("Project|User|First name|Last name|Initial password|Role|Tcodes total|Tcodes not started|Tcodes started|Tcodes rejected|Tcodes accepted|% Completed|System|Client",
                "PRJ1|TESTER1|Tina|Tester|Init1|Z_FI|2|1|0|0|1|50|DEV|100"), report(h, 5, true));
        assertEquals(Harness.rows("Description|Timestamp|Responsible|Responsible text|Tcode|Object|Field|Value|Status|Issue|T.C.|Username|First name|Last name|Comments",
                "Cannot see users|2024-02-06 09:00:00|R1|Basis team|SU01|M_MATE_WRK|WERKS|1E01|Solved|2||ALICE|Alice|A|"), report(h, 7, true));
        // There the issue number is a number cell; the plant value 1E01 above stays text.
        String last = h.query("SELECT MAX(id) FROM queue_task").get(0)[0];
        // The last report call was report 7. In its first data row, cell 9 is the Issue column.
        try (XSSFWorkbook wb = new XSSFWorkbook(Files.newInputStream(h.reports.resolve("APM_Report_" + last + ".xlsx")))) {
            assertEquals(CellType.NUMERIC, wb.getSheetAt(0).getRow(1).getCell(9).getCellType());
        }
    }

    /**
     * Queues APM report id for PRJ1, starts it through ReportStarter, checks it ended with exit
     * code 0 and its status left as queued (ReportStarter sets none for type 13), and returns the rows of its one sheet (xlsx) or of its ';' CSV file.
     */
    private static List<List<String>> report(Harness h, int id, boolean excel) throws Exception {
        // outputFormat 1 asks for xlsx and 2 asks for CSV. These are the two branches read back
        // below.
        JSONObject params = new JSONObject().put("id", id).put("projects", new JSONArray().put("PRJ1")).put("language", "en")
                .put("outputFormat", excel ? 1 : 2).put("Description", "X").put("Comments", "X");
        int task = h.exec("INSERT INTO queue_task (type, user, `system`, client, params, attributes, status) VALUES (13, 'test', 'DEV', '100', ?, '{}', 1)", params.toString());
        // If the exit code is not 0, the failure message carries both starter logs.
        assertEquals(0, h.run("cn.fendalix.ReportStarter", "taskid=" + task), h.log("ReportStarter.log") + h.log("ReportStarter_content.log"));
        assertEquals("1", h.query("SELECT status FROM queue_task WHERE id = ?", task).get(0)[0], "report " + id);
        Path base = h.reports.resolve("APM_Report_" + task);
        // Only the requested format may be written, so a file in the other format fails the test.
        assertFalse(Files.exists(Path.of(base + (excel ? ".csv" : ".xlsx"))));
        List<List<String>> rows = new ArrayList<>();
        if (excel) {
            // The workbook is expected to have one sheet, so the first map value is taken.
            rows.addAll(Harness.sheets(Files.newInputStream(Path.of(base + ".xlsx"))).values().iterator().next());
        } else {
            for (String line : Files.readAllLines(Path.of(base + ".csv"))) {
                // The limit -1 keeps trailing empty fields. Each line ends with ';', so "a;;b;"
                // splits into a, empty, b, empty, and dropping the last element leaves the three
                // real cells.
                String[] fields = line.split(";", -1);
                rows.add(List.of(fields).subList(0, fields.length - 1));
            }
        }
        return rows;
    }
}
