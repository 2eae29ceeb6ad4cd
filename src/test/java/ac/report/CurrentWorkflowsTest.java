/*
 * Seeds DEV/100 workflows in several states and runs the CurrentWorkflows report with a JSON
 * filter that keeps the pending ones, then reads the first sheet of the workbook it writes. The
 * assertions fix the header, the row count and the leading cells of each data row. The legacy
 * workflow is expected above the older pending one because the rows come newest first.
 */
package ac.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import ac.WorkflowSeed;
import testsupport.Harness;

/**
 * The current-workflows report lists the workflows its filter selects, legacy ones with the user
 * and roles of their violation.
 */
class CurrentWorkflowsTest {

    @Test
    void reportListsThePendingWorkflowsNewestFirst() throws Exception {
        Harness h = new Harness("currentworkflows");
        WorkflowSeed seed = new WorkflowSeed(h);
        seed.workflow("H_PENDING", "pending", "2026-01-10 10:00:00");
        seed.workflow("H_APPROVED", "approved", "2026-01-11 10:00:00");
        h.exec("INSERT INTO sod_workflow_approval (handle, user, `system`, client, action, comment) VALUES ('H_APPROVED', 'APPR1', 'DEV', '100', 'approved', 'Fine')");
        seed.legacyWorkflow("DEV_100_1");
        // The created time is moved so the legacy workflow (01-12) falls between H_PENDING (01-10)
        // and H_BROKEN (01-13), and so must head the data rows.
        h.exec("UPDATE sod_workflow SET created = '2026-01-12 10:00:00' WHERE handle = 'DEV_100_1'");
        // The newest pending workflow's approval details are no JSON: only its own row is lost.
        seed.workflow("H_BROKEN", "pending", "2026-01-13 10:00:00");
        h.exec("UPDATE sod_workflow SET approval_details = 'none' WHERE handle = 'H_BROKEN'");
        String file = h.reports.resolve("cw.xlsx").toString();
        // The filter member holds a SQL fragment that begins with AND; it is URL-encoded below
        // before it is passed as a command-line argument.
        String filter = "{\"filter\":\"AND sod_workflow.status = 'pending'\"}";

        assertEquals(0, h.run("ac.report.CurrentWorkflows", "system=DEV", "client=100", "filename=" + file, "language=en",
                "filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8)), h.log("CurrentWorkflows.log"));

        List<List<String>> rows = Harness.sheets(Files.newInputStream(Path.of(file))).values().iterator().next();
        assertEquals(List.of("Timestamp", "Admin", "Users", "Approvers", "Roles", "Legacy", "Status", "Comments"), rows.get(0));
        // A header plus two rows: H_APPROVED fails the status filter and H_BROKEN's row is
        // expected to be dropped.
        assertEquals(3, rows.size(), "the two pending workflows: " + rows + h.log("CurrentWorkflows.log"));
        assertEquals(List.of("2026-01-12 10:00:00", "AC_autostart", "Alice Able ALICE"), rows.get(1).subList(0, 3));
        assertEquals(List.of("Z_PAY, Z_VENDOR", "Yes", "Pending"), rows.get(1).subList(4, 7));
        assertEquals(List.of("2026-01-10 10:00:00", "ADMIN1", "Alice Able ALICE"), rows.get(2).subList(0, 3));
        assertEquals(List.of("Z_VENDOR", "No", "Pending"), rows.get(2).subList(4, 7));
        // Any " [null]" suffix is stripped first, so the approver text matches whether or not that
        // suffix is present.
        assertEquals("Finance approver APPR1 (DEV/100)", rows.get(2).get(3).replace(" [null]", ""));
    }
}
