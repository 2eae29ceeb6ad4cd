/*
 * Seeds type-7 queue tasks for DEV/100 and one for QAS/100, runs ScheduledReports for DEV/100, and
 * checks which favourites it queues again. Only the favourite started two months ago and the one
 * with status 4 may land in queued_reports. Both of those task rows must also be reset to status 0
 * with start and end cleared.
 */
package ac.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.Harness;

/**
 * Favourite AC reports whose frequency has come round are queued again.
 */
class ScheduledReportsTest {

    @Test
    void dueAndFailedFavouritesAreQueuedAgain() throws Exception {
        Harness h = new Harness("scheduledreports");
        int due = favourite(h, "{\"fav\":\"S\",\"frequency\":3,\"name\":\"Monthly SoD\"}", 2, "NOW() - INTERVAL 2 MONTH");
        // Its status 2 matches the due favourite, but it started now, so it is not queued.
        favourite(h, "{\"fav\":\"S\",\"frequency\":3,\"name\":\"Done this month\"}", 2, "NOW()");
        int failed = favourite(h, "{\"fav\":\"S\",\"frequency\":3,\"name\":\"Failed this month\"}", 4, "NOW()");
        // It is old enough, but its attributes have no fav member.
        favourite(h, "{\"frequency\":3,\"name\":\"Not a favourite\"}", 2, "NOW() - INTERVAL 2 MONTH");
        // BOB's task is in QAS, while the run targets DEV/100.
        h.exec("INSERT INTO queue_task (type, user, `system`, client, params, attributes, status, start) VALUES"
                + " (7, 'BOB', 'QAS', '100', '{}', '{\"fav\":\"S\",\"frequency\":3,\"name\":\"Other system\"}', 2, NOW() - INTERVAL 2 MONTH)");

        assertEquals(0, h.run("ac.report.ScheduledReports", "system=DEV", "client=100"), h.log("ScheduledReports.log"));

        List<String[]> queued = h.query("SELECT report_id, user, `system`, client FROM queued_reports ORDER BY report_id");
        assertEquals(List.of(due + " ALICE DEV 100", failed + " ALICE DEV 100"),
                queued.stream().map(r -> String.join(" ", r)).toList(), h.log("ScheduledReports.log"));
        List<String[]> reset = h.query("SELECT id FROM queue_task WHERE status = 0 AND start IS NULL AND end IS NULL ORDER BY id");
        assertEquals(List.of(String.valueOf(due), String.valueOf(failed)), reset.stream().map(r -> r[0]).toList());
    }

    /**
     * Inserts a type-7 task for ALICE in DEV/100. The start expression is spliced into the SQL
     * text for both start and end, while attributes and status are bound. The returned exec value
     * serves as the task id.
     */
    private static int favourite(Harness h, String attributes, int status, String start) throws Exception {
        return h.exec("INSERT INTO queue_task (type, user, `system`, client, params, attributes, status, start, end)"
                + " VALUES (7, 'ALICE', 'DEV', '100', '{\"language\":\"en\",\"outputFormat\":1}', ?, ?, " + start + ", " + start + ")",
                attributes, status);
    }
}
