/*
 * Runs the PreventiveCheckLog report twice and reads back the first sheet of each workbook. Each
 * run passes its output name, language and filters inside one URL-encoded JSON argument. The
 * DEV/100 run, filtered to one admin with details, must yield exactly the seeded workflow's row.
 * The PRD/200 run over all entries must yield only the header.
 */
package ac.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import ac.WorkflowSeed;
import testsupport.Harness;

/**
 * The preventive-check log lists the checks its URL-encoded filter selects.
 */
class PreventiveCheckLogTest {

    @Test
    void logListsTheChecksOfTheFilteredAdminWithDetails() throws Exception {
        Harness h = new Harness("preventivechecklog");
        WorkflowSeed seed = new WorkflowSeed(h);
        seed.workflow("H_WF", "pending", "2026-01-10 10:00:00");
        // This check belongs to ADMIN2, so the admin filter keeps it out.
        seed.check("H_OTHER_ADMIN", "ADMIN2", "continue", "2026-01-11 10:00:00", "new");
        // This check is ADMIN1's, but its last argument is "pre" rather than "new", and the
        // expected rows leave it out as well.
        seed.check("H_PRE_ONLY", "ADMIN1", "continue", "2026-01-12 10:00:00", "pre");
        String filter = "{\"filename\":\"pcl.xlsx\",\"language\":\"en\",\"filterAdmin\":\"ADMIN1\",\"filterDetails\":\"X\"}";

        assertEquals(0, h.run("ac.report.PreventiveCheckLog", "system=DEV", "client=100",
                "filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8)), h.log("PreventiveCheckLog.log"));

        // The workbook lands in the harness reports directory because the filter gave only a file
        // name.
        List<List<String>> rows = Harness.sheets(Files.newInputStream(h.reports.resolve("pcl.xlsx"))).values().iterator().next();
        assertEquals(List.of("Timestamp", "Admin", "Completed", "Action", "Action time", "Status", "Approved", "Risk ID", "Risk", "Username", "Approvers"),
                rows.get(0));
        assertEquals(List.of(List.of("2026-01-10 10:00:00", "ADMIN1", "1", "workflow", "2026-01-10 10:00:00", "Pending", "No", "00001",
                "Pay and create vendor", "ALICE", "Finance approver")), rows.subList(1, rows.size()), h.log("PreventiveCheckLog.log"));

        // All entries of PRD/200, which has no checks: none of DEV/100's.
        seed.violationTable("prd", "200");
        filter = "{\"filename\":\"prd.xlsx\",\"language\":\"en\",\"filterShowOnly\":\"all\"}";
        assertEquals(0, h.run("ac.report.PreventiveCheckLog", "system=PRD", "client=200",
                "filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8)), h.log("PreventiveCheckLog.log"));
        // A size of one means the sheet holds the header row alone.
        assertEquals(1, Harness.sheets(Files.newInputStream(h.reports.resolve("prd.xlsx"))).values().iterator().next().size(),
                h.log("PreventiveCheckLog.log"));
    }
}
