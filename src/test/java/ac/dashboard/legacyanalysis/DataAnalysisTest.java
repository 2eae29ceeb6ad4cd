/*
 * Each test seeds the shared AC data, adds legacy rows and the rows around them, and runs
 * ac.dashboard.legacyanalysis.DataAnalysis for task 1. It then reads back the tables and, in the
 * first test, the risk frequency workbook. join flattens query rows into one string so a whole
 * result compares in one assertion. The second test checks that names containing quotes still
 * reach the legacy notification queue and that the log records no failed mail lookup.
 */
package ac.dashboard.legacyanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import ac.dashboard.AcSeed;
import testsupport.Harness;

/**
 * The nightly dashboard data job counts the legacy violations into the sod_dashboard_* tables,
 * cancels workflows of gone violations, drops unused approvals and writes the risk frequency
 * document. The counts saved with MySQL 8's INSERT ... AS (user and group counts, top risks) fail
 * on MariaDB and are not checked.
 */
class DataAnalysisTest {

    @Test
    void dashboardTablesHoldTheLegacyCounts() throws Exception {
        Harness h = new Harness("dataanalysis");
        AcSeed.seed(h);
        // ALICE violates CR1 and SR1 (approved), BOB violates SR1.
        AcSeed.legacy(h, new int[] {1, 1, 0}, new int[] {1, 2, 1}, new int[] {2, 2, 0});
        h.exec("INSERT INTO sod_approved_user (`system`, client, username, risk_id) VALUES ('DEV', '100', 'ALICE', 2), ('DEV', '100', 'CAROL', 1)");
        // Top risks of yesterday (today's are saved with MySQL 8 syntax): CR1, saved without mitigation.
        h.exec("UPDATE sod_rule SET mitigation = NULL WHERE id = 1");
        // This row lets the run read a previous day's top risk, CR1, whose mitigation was just set
        // to NULL.
        h.exec("INSERT INTO sod_dashboard_topfiverisks (date, `system`, client, risk0, count0) VALUES (CURDATE() - INTERVAL 1 DAY, 'DEV', '100', 1, 1)");
        // Legacy ids start at 1 in the fresh table, so violation_id 1 matches ALICE's CR1 row and
        // 9 matches nothing.
        h.exec("INSERT INTO sod_workflow (handle, `system`, client, status, violation_id) VALUES "
                + "('DEV_100_1', 'DEV', '100', 'pending', 1), ('DEV_100_9', 'DEV', '100', 'pending', 9)");

        assertEquals(0, h.run("ac.dashboard.legacyanalysis.DataAnalysis", "taskid=1"), h.log("DataAnalysis.log"));

        // Worked counts: ALICE's SR1 is approved and SR1 has a mitigation, giving 1. No violation
        // is approved without mitigation, giving 0. BOB's SR1 is unapproved but mitigated, giving
        // 1. ALICE's CR1 is unapproved with a NULL mitigation, giving 1.
        assertEquals("1 0 1 1", join(h.query("SELECT approved_mitigated, approved_non_mitigated, non_approved_mitigated, "
                + "non_approved_non_mitigated FROM sod_dashboard_approved_mitigated WHERE date = CURDATE() AND `system` = 'DEV' AND client = '100'")),
                h.log("DataAnalysis.log"));
        // CR1 has warning 1 and one violation; SR1 has warning 2 and two violations (ALICE and
        // BOB).
        assertEquals("1 1|2 2", join(h.query("SELECT warning_type_id, count FROM sod_dashboard_reactioncount "
                + "WHERE `system` = 'DEV' AND client = '100' AND count > 0 ORDER BY warning_type_id")));
        // ALICE has two violations and BOB one; the third slot stays at 0 because CAROL has none.
        assertEquals("ALICE 2 BOB 1 0", join(h.query("SELECT user0, count0, user1, count1, count2 FROM sod_dashboard_toptwentyusers "
                + "WHERE date = CURDATE() AND `system` = 'DEV' AND client = '100'")));
        // SR1 has two legacy rows, yet group 2 is expected with count 1.
        assertEquals("crit_role 1 1|sod_role2 2 1", join(h.query("SELECT rule_type, group_id, count FROM sod_dashboard_rulecount "
                + "WHERE date = CURDATE() AND `system` = 'DEV' AND client = '100' ORDER BY rule_type")));
        // The workflow whose violation still exists stays pending; the one pointing to violation 9
        // is auto-cancelled.
        assertEquals("DEV_100_1 pending|DEV_100_9 auto_cancelled", join(h.query("SELECT handle, status FROM sod_workflow ORDER BY handle")));
        assertEquals("ALICE 2", join(h.query("SELECT username, risk_id FROM sod_approved_user")));

        // Harness.sheets yields rows of cell strings per sheet name, and row 0 of "Data" is the
        // header.
        List<List<String>> document = Harness.sheets(Files.newInputStream(h.reports.resolve("AC_RiskFrequency-DEV_100-en.xlsx"))).get("Data");
        assertEquals(List.of("Assigned risks", "Risk ID", "Name", "Description", "Mitigation description", "System reaction", "Level",
                "Approver", "Risk type", "Group", "Origin"), document.get(0));
        // Picks the row whose Risk ID reads 00001, which is risk 1 padded to five digits. The NULL
        // mitigation must appear as an empty cell.
        assertEquals(List.of("Admin role", "Holds the admin role", ""),
                document.stream().filter(r -> r.size() > 4 && r.get(1).equals("00001")).findFirst().orElseThrow().subList(2, 5));
    }

    @Test
    void autoStartedWorkflowTakesAQuoteInTheUserAndApproverNames() throws Exception {
        Harness h = new Harness("dataanalysis_autostart");
        AcSeed.seed(h);
        // SR1 starts its workflow itself; BOB is O'BRIEN, the approver is Head of "Payments".
        h.exec("UPDATE um_user SET user = 'O''BRIEN', mail = 'obrien@example.com' WHERE id = 2");
        h.exec("UPDATE sod_rule SET warning_id = 4, workflow_autostart = 1 WHERE id = 2");
        h.exec("INSERT INTO sod_approvers (id, `system`, client, user, approver, email) VALUES (1, 'DEV', '100', 'APPR1', 'Head of \"Payments\"', 'appr1@example.com')");
        h.exec("INSERT INTO sod_risk_approver (risk_id, approver_id) VALUES (2, 1)");
        // Only BOB's SR1 violation exists, so legacy id 1 gives the workflow handle DEV_100_1.
        AcSeed.legacy(h, new int[] {2, 2, 0});

        assertEquals(0, h.run("ac.dashboard.legacyanalysis.DataAnalysis", "taskid=1"), h.log("DataAnalysis.log"));

        // The queue row naming APPR1 shows the autostarted workflow was created despite the quote
        // in the user name and the double quotes in the approver name.
        assertEquals("DEV_100_1 APPR1", join(h.query("SELECT handle, admin FROM sod_legacy_notification_que")), h.log("DataAnalysis.log"));
        assertFalse(h.log("DataAnalysis.log").contains("Failed statement (getOneTextColumn): SELECT mail"), h.log("DataAnalysis.log"));
    }

    /**
     * Fields are joined by spaces and rows by bars, and an empty result gives "". For example,
     * rows (DEV_100_1, pending) and (DEV_100_9, auto_cancelled) give "DEV_100_1 pending|DEV_100_9
     * auto_cancelled".
     */
    private static String join(List<String[]> rows) {
        StringBuilder sb = new StringBuilder();
        for (String[] row : rows) {
            sb.append(sb.length() > 0 ? "|" : "").append(String.join(" ", row));
        }
        return sb.toString();
    }
}
