/*
 * Runs ac.dashboard.useranalysis.UserAnalysisHandler twice for task 1 on the shared seed. Between
 * the runs it changes role assignments, adds an approval and switches off the report in the
 * nightly settings. It then compares the legacy rows' ids and values from both runs. LEGACY orders
 * rows by user and risk so that positions line up between runs, and rows renders each one as
 * user/risk/approved.
 */
package ac.dashboard.useranalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import ac.dashboard.AcSeed;
import testsupport.Harness;

/**
 * The nightly user analysis keeps sod_legacy_dev_100 in step with the users' violations and writes
 * the user compliance report when the nightly settings ask for it.
 */
class UserAnalysisHandlerTest {

    /**
     * The id column is selected only to compare row identity across the two runs.
     */
    private static final String LEGACY = "SELECT id, user_id, risk_id, approved FROM sod_legacy_dev_100 ORDER BY user_id, risk_id";

    @Test
    void secondAnalysisUpdatesAndDeletesTheLegacyRows() throws Exception {
        Harness h = new Harness("useranalysis");
        AcSeed.seed(h);

        assertEquals(0, h.run("ac.dashboard.useranalysis.UserAnalysisHandler", "taskid=1"), h.log("UserAnalysisHandler.log"));

        List<String[]> first = h.query(LEGACY);
        // ALICE breaks CR1 through Z_ADMIN and SR1 through Z_PAY with Z_VEND. BOB breaks SR1.
        // CAROL holds only Z_PAY and has no row.
        assertEquals("1/1/0 1/2/0 2/2/0", rows(first), "one row per user and risk violated");
        assertFalse(h.query("SELECT causes FROM sod_legacy_dev_100").stream().anyMatch(r -> r[0].contains("\"assign\":false")),
                "the roles of a legacy violation are held already, none is a new assignment");
        Path report = h.reports.resolve("AC_UserCompliance_DEV_100_en.xlsx");
        TreeSet<String> reported = new TreeSet<>();
        List<List<String>> data = Harness.sheets(Files.newInputStream(report)).get("Data");
        // Skips the header row. Columns 2 and 4 hold the risk signature and the user, as the
        // expected set shows.
        for (List<String> row : data.subList(1, data.size())) {
            reported.add(row.get(2) + " " + row.get(4));
        }
        assertEquals("[CR1 ALICE, SR1 ALICE, SR1 BOB]", reported.toString());

        // BOB loses Z_VEND, CAROL gets Z_ADMIN, ALICE is approved for SR1; the report is turned off.
        h.exec("UPDATE um_user_role SET um_delete = 1 WHERE user_id = 2 AND role_id = 3");
        // CAROL's new Z_ADMIN gives her a CR1 violation in the second run.
        h.exec("INSERT INTO um_user_role (user_id, role_id, `system`, client) VALUES (3, 1, 'DEV', '100')");
        h.exec("INSERT INTO sod_approved_user (`system`, client, username, risk_id) VALUES ('DEV', '100', 'ALICE', 2)");
        // user_report 0 turns the report off for DEV/100.
        h.exec("INSERT INTO settings_sod_nightly (`system`, client, user_report, language_en) VALUES ('DEV', '100', 0, 1)");
        // Deleting the first run's file is what lets the final absence check prove that no new
        // report was written.
        Files.delete(report);

        assertEquals(0, h.run("ac.dashboard.useranalysis.UserAnalysisHandler", "taskid=1"), h.log("UserAnalysisHandler.log"));

        List<String[]> second = h.query(LEGACY);
        // Worked: ALICE keeps 1/1/0, her SR1 row becomes approved (1/2/1), BOB's 2/2 row goes
        // because he lost Z_VEND, and CAROL's 3/1/0 is new.
        assertEquals("1/1/0 1/2/1 3/1/0", rows(second), h.log("UserAnalysisHandler.log"));
        assertEquals(first.get(0)[0], second.get(0)[0], "ALICE's rows are updated in place");
        assertEquals(first.get(1)[0], second.get(1)[0]);
        // The third position held BOB's row before and holds CAROL's now. A different id shows a
        // delete plus an insert rather than an update.
        assertNotEquals(first.get(2)[0], second.get(2)[0], "BOB's row is deleted, CAROL's is new");
        assertFalse(Files.exists(report), "the nightly settings turn the report off");
    }

    /**
     * Space-separated user/risk/approved triples. For example, the first run gives "1/1/0 1/2/0
     * 2/2/0".
     */
    private static String rows(List<String[]> rows) {
        StringBuilder sb = new StringBuilder();
        for (String[] row : rows) {
            sb.append(sb.length() > 0 ? " " : "").append(row[1]).append('/').append(row[2]).append('/').append(row[3]);
        }
        return sb.toString();
    }
}
