/*
 * Runs the dashboard job twice on a freshly created database filled by seed, then checks the
 * tables, reports, logs and mail each run leaves. The first run is task 2, whose system and client
 * are ---. It must log that it ignores them, fill no table and write no step log. The second run
 * is task 1 on DEV/100. It must finish all eight step logs and fill the dashboard tables with
 * counts that trace back to the seeded users, roles and usage. It must also send one high-usage
 * mail to the GreenMail server. assertRows compares each query's rows, joined by spaces, with the
 * expected strings in order.
 */
package um.dashboard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;
import testsupport.Harness;

/**
 * The UM dashboard job on one small system: five users, four roles, usage over the 12 months.
 * A run for the dummy system --- comes first and must leave everything untouched.
 */
class DashboardTest {
    /**
     * JUnit starts this server for the test, and the child program sends its mail to it on
     * SMTP_PORT with the login from the ini; getReceivedMessages later reads what arrived.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = Harness.greenMail();

    /**
     * The DEV/100 run must leave each of these eight step logs in h.logs, each containing
     * "ending".
     */
    private static final String[] STEP_LOGS = {"Dashboard_RTR.log", "Dashboard_Trace.log", "Dashboard_ETL-1.log", "Dashboard_ETL-5.log",
            "Dashboard_ETL-L1.log", "Dashboard_ETL-B(rolejournalusage).log", "Dashboard_ETL-HighUsage.log", "Dashboard_ETL-ProgramUsage.log"};

    @Test
    void dashboardFillsEveryStepAndMailsHighUsage() throws Exception {
        // The Harness drops and recreates sec_dashboard, or DB_PREFIX plus dashboard, so rows from
        // an earlier test run cannot change the counts.
        Harness h = new Harness("dashboard");
        seed(h);
        // The dates come from the database's CURDATE rather than the JVM clock, so they match the
        // CURDATE-relative dates that seed inserts.
        String yesterday = h.query("SELECT CURDATE() - INTERVAL 1 DAY").get(0)[0];
        String thirteenMonthsAgo = h.query("SELECT CURDATE() - INTERVAL 13 MONTH").get(0)[0];
        String today = h.query("SELECT CURDATE()").get(0)[0];

        // The log is passed as the message, so a failure shows what the program wrote.
        assertEquals(0, h.run("um.dashboard.Dashboard", "taskid=2"), h.log("Dashboard.log"));
        assertTrue(h.log("Dashboard.log").contains("IGNORING SYSTEM / CLIENT --- / ---"), h.log("Dashboard.log"));
        assertEquals("0", h.query("SELECT COUNT(*) FROM um_role_tcode").get(0)[0]);
        assertEquals("0", h.query("SELECT COUNT(*) FROM um_dash_star_user").get(0)[0]);
        // Only Dashboard.log may exist at this point: any step log would make the count larger
        // than 1.
        try (Stream<?> files = Files.list(h.logs)) {
            assertEquals(1, files.count(), "the --- run starts no step");
        }

        assertEquals(0, h.run("um.dashboard.Dashboard", "taskid=1"), h.log("Dashboard.log"));
        String log = h.log("Dashboard.log");
        for (String stepLog : STEP_LOGS) {
            assertTrue(h.log(stepLog).contains("ending"), stepLog + ":\n" + h.log(stepLog));
        }

        // RTR, Trace and Dashboard_1's work table (its history upsert is MySQL 8 syntax).
        assertRows(h, "SELECT role_id, tcode_id FROM um_role_tcode WHERE um_delete = 0 ORDER BY role_id, tcode_id", "1 1", "2 2", "2 3");
        // ALICE's last activity is the newer of her two usage days. BOB's is his single use 13
        // months ago. CAROL and DAVE have no usage rows, so IFNULL shows '-'. The deleted DAVE
        // still gets a row.
        assertRows(h, "SELECT user, IFNULL(last_active_date, '-') FROM um_dash_inactive_users_dev_100 ORDER BY user",
                "ALICE " + yesterday, "BOB " + thirteenMonthsAgo, "CAROL -", "DAVE -");
        // PA30 has no usage row and is stored as the zero date, not NULL. FB01 takes the most
        // recent of its two usage days.
        assertRows(h, "SELECT tcode_id, last_used_date FROM um_dash_unused_tcodes_dev_100 ORDER BY tcode_id",
                "1 " + yesterday, "2 " + thirteenMonthsAgo, "3 0000-00-00");
        // Dormant CAROL; role Z_FI with violations held by ALICE and CAROL; inactive BOB.
        assertRows(h, "SELECT date, count_dormant_users FROM um_dash_dormant_users_history", today + " 1");
        assertRows(h, "SELECT role, count_users FROM um_dash_high_risk_users_by_role WHERE `system` = 'DEV'", "Z_FI 2");
        assertRows(h, "SELECT date, count_inactive_users FROM um_dash_inactive_users_history", today + " 1");
        // Dashboard_5 for yesterday: ALICE used FB01 of Z_FI.
        assertRows(h, "SELECT date, allocated_roles, used_roles FROM um_dash_used_roles_history", yesterday + " 3 1");
        // The 5 assignments are all five um_user_role rows, DAVE's included. Of the 3 distinct
        // assigned roles (Z_FI, Z_COMP, Z_HR), only Z_FI was used yesterday, which gives 3 and 1
        // in the line above and 1 usage here.
        assertRows(h, "SELECT date, role_assignments, role_usages FROM um_dash_role_assignment_history", yesterday + " 5 1");
        // Only Z_FI (category 1) and Z_HR (category 2) count. Z_OLD also has category 1 but is
        // deleted, so it is left out; Z_COMP has no category.
        assertRows(h, "SELECT category, count_roles FROM um_dash_roles_per_license_category ORDER BY category_id", "Professional 1", "Limited 1");
        // The A count comes from the roles of ALICE and BOB, and the S count from CAROL's Z_FI.
        assertRows(h, "SELECT user_type, count_roles FROM um_dash_roles_by_user_type ORDER BY user_type", "A 3", "S 1");
        // The composite is Z_COMP. The two singles are Z_FI and Z_HR, with the deleted Z_OLD left
        // out.
        assertRows(h, "SELECT count_composite, count_single, count_master, count_derived FROM um_dash_roles_by_type", "1 2 1 1");
        // L1: SU01, role and usage categories per user, their sums and the comparison report.
        assertRows(h, "SELECT user, cat_s, cat_r, cat_u FROM um_dash_license_alloc ORDER BY user_id", "ALICE 1 1 1", "BOB 2 2 -1", "CAROL 2 1 -1",
                "PETE 7 8 9");
        // S counts users by their SU01 license type: ALICE's GB maps to category 1 at 100, and BOB
        // and CAROL's GC maps to category 2 at 2 × 10 = 20. R counts users by the category of
        // their roles: ALICE and CAROL through Z_FI give 2 × 100, and BOB through Z_HR gives 10. U
        // counts only ALICE, whose FB01 use maps to category 1.
        assertRows(h, "SELECT alloc_type, category_id, count, sum_cost FROM um_dash_license_alloc_history WHERE category_id > 0 ORDER BY alloc_type, category_id",
                "R 1 2 200", "R 2 1 10", "S 1 1 100", "S 2 2 20", "U 1 1 100", "U 2 0 0");
        // The count of 2 at -1 matches BOB and CAROL, whose cat_u is -1 in the row above.
        assertRows(h, "SELECT category_id, count FROM um_dash_license_alloc_history WHERE category_id < 0 ORDER BY category_id DESC", "-1 2", "-2 0", "-3 0");
        // The report name carries the system and client, and the language as its last part.
        assertTrue(Files.exists(h.reports.resolve("UM_UserLicenseComparison-DEV_100-en.xlsx")), log);
        assertTrue(Files.exists(h.reports.resolve("UM_UserLicenseComparison-DEV_100-de.xlsx")), "one report per language: " + log);
        // Z_FI's row shows ALICE's FB01 use, counted once. Z_HR stays at zero, with a NULL
        // last_used.
        assertRows(h, "SELECT role_id, usage_users, usage_tcodes, IFNULL(last_used, '-') FROM um_role_journal ORDER BY role_id",
                "1 1 1 " + yesterday, "2 0 0 -");
        // BOB's SAPMP50A gets no row; only ALICE's program from yesterday is counted.
        assertRows(h, "SELECT program, count_users FROM um_dash_program_usage", "SAPMF05A 1");
        // BUKRS, which Z_FI's authorization names as $BUKRS, gets a new row with both flags 0. The
        // seeded WERKS row keeps its 1 1.
        assertRows(h, "SELECT field_id, include_empty, analysis FROM sod_analysis_varbl ORDER BY field_id", "1 0 0", "2 1 1");
        // Each user's step is the highest star_category_step among their roles. ALICE has Z_FI at
        // 0 and Z_COMP at 3, so 3. BOB has Z_HR at 1. CAROL has Z_FI at 0. The deleted DAVE gets
        // no row.
        assertRows(h, "SELECT user_id, step FROM um_dash_star_user ORDER BY user_id", "1 3", "2 1", "3 0");

        // High usage: yesterday's hits over the thresholds are mailed, old hits pruned.
        MimeMessage[] received = greenMail.getReceivedMessages();
        // GreenMail keeps one copy of a message per recipient, so a single mail to two addresses
        // shows up twice.
        assertEquals(2, received.length, "one mail, delivered to both addresses: " + h.log("Dashboard_ETL-HighUsage.log"));
        assertEquals("CNS Usage Monitor DEV/100: High Tcode Activity", received[0].getSubject());
        // The semicolon-separated notifications_emails value becomes two recipients, kept in the
        // same order.
        assertEquals("[sec@example.com, audit@example.com]", Arrays.toString(received[0].getAllRecipients()));
        String body = GreenMailUtil.getBody(received[0]);
        assertTrue(body.contains("High Tcode Activity from " + yesterday + " to " + yesterday), body);
        // With default_threshold 10, ALICE's 40 hits are over the limit, while BOB's 3 hits on the
        // same day are not.
        assertTrue(body.contains("ALICE") && body.contains("FB01") && body.contains(">40<"), body);
        assertFalse(body.contains("BOB"), body);
        // After sending, last_send_mail moves from yesterday to today.
        assertRows(h, "SELECT DATE(last_send_mail) FROM um_dash_settings_high_usage", today);
        // BOB's 90-day-old hit is deleted because the retention is 30 days. Both of yesterday's
        // rows stay.
        assertRows(h, "SELECT user FROM prd_trace_view_hits ORDER BY id", "ALICE", "BOB");
    }

    /**
     * Fixed ids let the assertions name users, roles and tcodes by number. All usage dates are
     * relative to CURDATE.
     */
    private static void seed(Harness h) throws Exception {
        // Task 2 uses --- as its system and client and must be ignored. Task 1 is the real DEV/100
        // run.
        h.exec("INSERT INTO queue_task (id, type, user, `system`, client, params, attributes) VALUES "
                + "(1, 0, 'test', 'DEV', '100', '{}', '{}'), (2, 0, 'test', '---', '---', '{}', '{}')");
        // license_map_su01 holds the users' license_type codes, which ties each user's SU01
        // license to a category and its cost.
        h.exec("INSERT INTO license_category (id, `system`, client, category, cost, license_map_su01) VALUES "
                + "(1, 'DEV', '100', 'Professional', 100, 'GB'), (2, 'DEV', '100', 'Limited', 10, 'GC')");
        // ALICE works daily, BOB last worked 13 months ago, CAROL never, DAVE is deleted.
        h.exec("INSERT INTO um_user (id, `system`, client, user, first_name, type, license_type, locked, valid_from, valid_to, um_delete) VALUES "
                + "(1, 'DEV', '100', 'ALICE', 'Alice', 'A', 'GB', 'U', '2000-01-01', '9999-12-31', 0), "
                + "(2, 'DEV', '100', 'BOB', 'Bob', 'A', 'GC', 'U', '2000-01-01', '9999-12-31', 0), "
                + "(3, 'DEV', '100', 'CAROL', 'Carol', 'S', 'GC', 'U', '2000-01-01', '9999-12-31', 0), "
                + "(4, 'DEV', '100', 'DAVE', 'Dave', 'A', 'GB', 'U', '2000-01-01', '9999-12-31', 1)");
        // Z_OLD is deleted. Z_HR is the only role with a parent_role. Z_COMP has no license
        // category.
        h.exec("INSERT INTO um_role (id, `system`, client, role, type, parent_role, star_category_step, license_category_id, um_delete) VALUES "
                + "(1, 'DEV', '100', 'Z_FI', 'S', NULL, 0, 1, 0), (2, 'DEV', '100', 'Z_HR', 'S', 'Z_HR_MASTER', 1, 2, 0), "
                + "(3, 'DEV', '100', 'Z_COMP', 'C', NULL, 3, NULL, 0), (4, 'DEV', '100', 'Z_OLD', 'S', NULL, 1, 1, 1)");
        // The fifth row gives the deleted DAVE the role Z_HR.
        h.exec("INSERT INTO um_user_role (user_id, role_id, `system`, client) VALUES "
                + "(1, 1, 'DEV', '100'), (1, 3, 'DEV', '100'), (2, 2, 'DEV', '100'), (3, 1, 'DEV', '100'), (4, 2, 'DEV', '100')");
        h.exec("INSERT INTO um_tcode (id, `system`, client, tcode) VALUES (1, 'DEV', '100', 'FB01'), (2, 'DEV', '100', 'PA20'), (3, 'DEV', '100', 'PA30')");
        // Z_HR's PA* covers both PA20 and PA30, giving role_tcode rows 2 2 and 2 3. Z_FI gets 1 1
        // from FB01. The F_BKPF_BUK entry adds no tcode.
        h.exec("INSERT INTO um_role_auth (role_id, auth, object, field, low) VALUES "
                + "(1, 'T1', 'S_TCODE', 'TCD', 'FB01'), (1, 'B1', 'F_BKPF_BUK', 'BUKRS', '$BUKRS'), (2, 'T2', 'S_TCODE', 'TCD', 'PA*')");
        h.exec("INSERT INTO sod_auth_field (id, `system`, client, field) VALUES (1, 'DEV', '100', 'BUKRS'), (2, 'DEV', '100', 'WERKS')");
        h.exec("INSERT INTO sod_analysis_varbl (`system`, client, field_id, include_empty, analysis) VALUES ('DEV', '100', 2, 1, 1)");
        // Another system's licence allocation, which the DEV/100 run leaves as it is.
        h.exec("INSERT INTO um_dash_license_alloc (user_id, `system`, client, user, cat_s, cat_r, cat_u) VALUES (9, 'PRD', '200', 'PETE', 7, 8, 9)");
        h.exec("INSERT INTO um_info (`system`, client, timestamp) VALUES ('DEV', '100', NOW() - INTERVAL 2 DAY)");
        // Both roles already have journal rows, and the run fills in their usage columns.
        h.exec("INSERT INTO um_role_journal (role_id) VALUES (1), (2)");
        // The usage table is created here, under the same _dev_100 suffix as the other per-system
        // tables read by the run.
        h.exec("CREATE TABLE um_usage_dev_100 (user VARCHAR(40) NOT NULL, tcode VARCHAR(40) NOT NULL, `date` DATE NOT NULL, "
                + "`type` VARCHAR(10) NOT NULL DEFAULT '', program VARCHAR(40) NOT NULL DEFAULT '') DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
        // Only ALICE's row from yesterday falls on yesterday. Her 6-month-old row still counts as
        // activity, and BOB's row is 13 months old.
        h.exec("INSERT INTO um_usage_dev_100 (user, tcode, `date`, program) VALUES "
                + "('ALICE', 'FB01', CURDATE() - INTERVAL 1 DAY, 'SAPMF05A'), ('ALICE', 'FB01', CURDATE() - INTERVAL 6 MONTH, 'SAPMF05A'), "
                + "('BOB', 'PA20', CURDATE() - INTERVAL 13 MONTH, 'SAPMP50A')");
        // The AC role analysis found violations in Z_FI only.
        h.exec("CREATE TABLE sod_role_violation_count_dev_100 (id INT NOT NULL AUTO_INCREMENT, role VARCHAR(30) NOT NULL, "
                + "violation_count INT NOT NULL, none_count INT NOT NULL, PRIMARY KEY (id)) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
        // Z_HR has no violations, so only Z_FI appears among the high-risk roles.
        h.exec("INSERT INTO sod_role_violation_count_dev_100 (role, violation_count, none_count) VALUES ('Z_FI', 2, 0), ('Z_HR', 0, 1)");
        // Daily mails, last one yesterday: yesterday's hits are due. Hits older than 30 days go.
        h.exec("INSERT INTO um_dash_settings_high_usage (`system`, client, notifications_send, notifications_sender, notifications_emails, "
                + "notifications_interval, default_threshold, default_dynpro, retention, last_send_mail) "
                + "VALUES ('DEV', '100', 1, 'um@example.com', 'sec@example.com;audit@example.com', 1, 10, 1, 30, NOW() - INTERVAL 1 DAY)");
        // The 90-day row is beyond the 30-day retention and should be pruned.
        h.exec("INSERT INTO prd_trace_view_hits (`system`, client, `date`, user, tcode, hits, dynpro, tasktype) VALUES "
                + "('DEV', '100', CURDATE() - INTERVAL 1 DAY, 'ALICE', 'FB01', 40, 5, 'DIA'), "
                + "('DEV', '100', CURDATE() - INTERVAL 1 DAY, 'BOB', 'PA20', 3, 5, 'DIA'), "
                + "('DEV', '100', CURDATE() - INTERVAL 90 DAY, 'BOB', 'PA20', 99, 5, 'DIA')");
    }

    /**
     * Each row's values are joined by single spaces, so an empty string leaves two adjacent
     * spaces.
     */
    private static void assertRows(Harness h, String sql, String... expected) throws Exception {
        List<String[]> rows = h.query(sql);
        assertArrayEquals(expected, rows.stream().map(r -> String.join(" ", r)).toArray(String[]::new), sql);
    }
}
