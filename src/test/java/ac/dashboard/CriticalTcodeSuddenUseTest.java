package ac.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.Harness;

/**
 * Critical transactions used in the last days and not in the 87 days before are recorded once in
 * sod_crit_tcode_monitor, with the day of the last use before.
 */
class CriticalTcodeSuddenUseTest {

    @Test
    void suddenUseIsRecordedOnce() throws Exception {
        Harness h = new Harness("crittcode");
        AcSeed.seed(h);
        h.exec("INSERT INTO um_tcode (id, `system`, client, tcode) VALUES (1, 'DEV', '100', 'SU01'), (2, 'DEV', '100', 'FB01'), (3, 'DEV', '100', 'SE16')");
        h.exec("INSERT INTO sod_rule (id, `system`, client, name, signature, group_id, rule_type, warning_id) VALUES (3, 'DEV', '100', 'Critical', 'CT1', 1, 'crit_tcode', 1)");
        // SU01 and FB01 are critical under CT1; SE16 is in no rule.
        h.exec("INSERT INTO sod_crit_tcode (rule_id, tcode_id) VALUES (3, 1), (3, 2)");
        h.exec("CREATE TABLE um_usage_dev_100 (`user` VARCHAR(40) NOT NULL, `tcode` VARCHAR(40) NOT NULL, `date` DATE NOT NULL, "
                + "`type` VARCHAR(10) NOT NULL DEFAULT '', `program` VARCHAR(40) NOT NULL DEFAULT '') DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
        LocalDate today = LocalDate.now();
        // BOB: SU01 today and yesterday, before that 100 and 200 days ago; CAROL: FB01 the day
        // before yesterday only; ALICE: SU01 also 30 days ago (no sudden use); BOB's SE16 is not critical.
        Object[][] usage = {{"BOB", "SU01", 0}, {"BOB", "SU01", 1}, {"BOB", "SU01", 100}, {"BOB", "SU01", 200}, {"CAROL", "FB01", 2},
                {"ALICE", "SU01", 1}, {"ALICE", "SU01", 30}, {"BOB", "SE16", 1}};
        for (Object[] use : usage) {
            h.exec("INSERT INTO um_usage_dev_100 (user, tcode, date) VALUES (?, ?, ?)", use[0], use[1], today.minusDays((Integer) use[2]).toString());
        }

        // The second run must find the rows already there and add none.
        for (int run = 0; run < 2; run++) {
            assertEquals(0, h.run("ac.dashboard.CriticalTcodeSuddenUse", "system=DEV", "client=100"), h.log("CriticalTcodeSuddenUse.log"));
        }

        List<String[]> rows = h.query("SELECT user_id, tcode_id, date, IFNULL(last_date, '-') FROM sod_crit_tcode_monitor ORDER BY user_id");
        assertEquals(2, rows.size(), h.log("CriticalTcodeSuddenUse.log"));
        // BOB (2) with SU01 (1): the latest use is today, and last_date is the use 100 days back,
        // outside the 87-day window; 200 days back is older still.
        assertEquals(List.of("2", "1", today.toString(), today.minusDays(100).toString()), List.of(rows.get(0)));
        // CAROL (3) with FB01 (2): no earlier use, so last_date is NULL. ALICE's use 30 days back
        // keeps her out.
        assertEquals(List.of("3", "2", today.minusDays(2).toString(), "-"), List.of(rows.get(1)));
    }
}
