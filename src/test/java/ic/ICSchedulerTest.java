/*
 * Runs the internal-control part of the scheduler task as a separate program and checks what it
 * leaves in the database and in the mailbox. The helper seed creates group 1 on DEV/100, four
 * approvers and an empty type-18 task whose id is passed as taskid. control inserts an active
 * control of that group, and ids reads back the assignees linked to a check. The tests cover, in
 * turn, which controls get a new check and whom it copies as assignees, the risk report attached
 * to checks of risk controls, and the mails sent. In the mail test the task runs twice, so only
 * mails for new work may be sent again.
 */
package ic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;
import testsupport.Harness;

/**
 * The internal-control part of the scheduler task (type 18), started as the front end does:
 * cn.rallalin.Task taskid=<task>.
 */
class ICSchedulerTest {
    /**
     * Registered once for the class, so the mail test sees every message from both of its task
     * runs.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = Harness.greenMail();

    /** A type-18 task, group 1 on DEV/100 and approvers 1 (EXE), 2 (APP), 3 (MIT), 4 (AREA). */
    private static int seed(Harness h) throws Exception {
        // The checks created for this group's controls are expected to carry DEV and 100 as their
        // system and client.
        h.exec("INSERT INTO ic_group (id, `system`, client, name) VALUES (1, 'DEV', '100', 'Finance')");
        h.exec("INSERT INTO ic_approvers (id, `system`, client, user, approver, email) VALUES "
                + "(1, 'DEV', '100', 'EXE', 'Eve Executer', 'eve@example.com'), (2, 'DEV', '100', 'APP', 'Adam Approver', 'adam@example.com'), "
                + "(3, 'DEV', '100', 'MIT', 'Mia Mitigator', 'mia@example.com'), (4, 'DEV', '100', 'AREA', 'Ann Area', 'ann@example.com')");
        // The task needs no parameters or attributes, and its generated id is passed to the
        // program as taskid.
        return h.exec("INSERT INTO queue_task (type, user, params, attributes) VALUES (18, 'test', '{}', '{}')");
    }

    /**
     * extraColumns and extraValues are appended verbatim, so each must start with ", " and they
     * must match in count. The 14 days become the due-date offset: a check created today is due 14
     * days later.
     */
    private static int control(Harness h, String name, int frequency, String extraColumns, String extraValues) throws Exception {
        return h.exec("INSERT INTO ic_control (`group`, name, frequency, start_date, active, days" + extraColumns
                + ") VALUES (1, ?, ?, '2020-01-01', 1, 14" + extraValues + ")", name, frequency);
    }

    private static List<String> ids(Harness h, String table, int checkId) throws Exception {
        List<String> ids = new ArrayList<>();
        // The table name is concatenated into the SQL, and ordering by approver_id keeps
        // comparisons of several assignees stable.
        for (String[] row : h.query("SELECT approver_id FROM " + table + " WHERE check_id = ? ORDER BY approver_id", checkId)) {
            ids.add(row[0]);
        }
        return ids;
    }

    @Test
    void schedulingCreatesTheDueChecksWithTheirAssignees() throws Exception {
        Harness h = new Harness("ic_schedule");
        int task = seed(h);
        // Frequency 3 is monthly, and this control has no check yet, so one must be created.
        int fresh = control(h, "Fresh", 3, "", "");
        h.exec("INSERT INTO ic_control_executer (control_id, approver_id) VALUES (?, 1)", fresh);
        h.exec("INSERT INTO ic_control_approver (control_id, approver_id) VALUES (?, 2)", fresh);
        h.exec("INSERT INTO ic_control_mitigator (control_id, approver_id) VALUES (?, 3)", fresh);
        int done = control(h, "Done this month", 3, "", "");
        // The created column takes its default, so this control's current month already has a
        // check and no second one is added.
        h.exec("INSERT INTO ic_check (control_id, `system`, client, name, due_date) VALUES (?, 'DEV', '100', 'Done this month', CURDATE())", done);
        int old = control(h, "Done long ago", 3, "", "");
        // A check created 40 days ago always lies in an earlier month, because no month is longer
        // than 31 days, so a new check is expected.
        h.exec("INSERT INTO ic_check (control_id, `system`, client, name, due_date, created) VALUES (?, 'DEV', '100', 'Done long ago', CURDATE(), NOW() - INTERVAL 40 DAY)", old);
        // Frequency 9 is expected to produce no check at all.
        int never = control(h, "Never", 9, "", "");
        // A derived control gets one check per active area of its own, with a 7-day offset.
        int derived = h.exec("INSERT INTO ic_control (`group`, name, frequency, start_date, derived, days) VALUES (1, 'Per area', 2, '2020-01-01', 1, 7)");
        h.exec("INSERT INTO ic_area (id, `system`, client, name, description) VALUES (1, 'DEV', '100', 'North', 'Plant north'), (2, 'DEV', '100', 'South', NULL)");
        // Area 2 is inactive, so only area 1 gets a check.
        h.exec("INSERT INTO ic_control_area (control_id, area_id, active) VALUES (?, 1, 1), (?, 2, 0)", derived, derived);
        // This executer belongs to area 1 only, and the area check is expected to copy it.
        h.exec("INSERT INTO ic_control_executer (control_id, area_id, approver_id) VALUES (?, 1, 4)", derived);

        assertEquals(0, h.run("cn.rallalin.Task", "taskid=" + task), h.log("Task.log"));

        // The last column is 1 when the due date equals today plus the control's 14 days. Status 0
        // marks a new check.
        List<String[]> fresh_ = h.query("SELECT id, name, `system`, client, status, due_date = CURDATE() + INTERVAL 14 DAY FROM ic_check WHERE control_id = ?", fresh);
        assertEquals(1, fresh_.size(), h.log("Task.log"));
        assertArrayEquals(new String[]{"Fresh", "DEV", "100", "0", "1"}, Arrays.copyOfRange(fresh_.get(0), 1, 6));
        int check = Integer.parseInt(fresh_.get(0)[0]);
        assertEquals(List.of("1"), ids(h, "ic_check_executers", check));
        assertEquals(List.of("2"), ids(h, "ic_check_approvers", check));
        assertEquals(List.of("3"), ids(h, "ic_check_mitigator", check));
        // This control already had one check, so the count stays at 1.
        assertEquals("1", h.query("SELECT COUNT(*) FROM ic_check WHERE control_id = ?", done).get(0)[0], "its month already has a check");
        assertEquals("2", h.query("SELECT COUNT(*) FROM ic_check WHERE control_id = ?", old).get(0)[0], "its last check is from an earlier month");
        assertEquals("0", h.query("SELECT COUNT(*) FROM ic_check WHERE control_id = ?", never).get(0)[0]);
        // The area name and description are copied into the check.
        List<String[]> area = h.query("SELECT id, area_id, area_name, area_description FROM ic_check WHERE control_id = ?", derived);
        assertEquals(1, area.size(), "one check per active area");
        assertArrayEquals(new String[]{"1", "North", "Plant north"}, Arrays.copyOfRange(area.get(0), 1, 4));
        assertEquals(List.of("4"), ids(h, "ic_check_executers", Integer.parseInt(area.get(0)[0])));
    }

    @Test
    void aControlWithARiskGetsTheRiskAnalysisAttached() throws Exception {
        Harness h = new Harness("ic_autoreport");
        int task = seed(h);
        h.exec("INSERT INTO um_user (id, `system`, client, user) VALUES (1, 'DEV', '100', 'ALICE'), (2, 'DEV', '100', 'BOB')");
        h.exec("INSERT INTO um_role (id, `system`, client, role) VALUES (1, 'DEV', '100', 'Z_ADMIN'), (2, 'DEV', '100', 'Z_DISPLAY')");
        // Only user 1 holds role 1 (Z_ADMIN). User 2 holds a different role and must not appear in
        // the report.
        h.exec("INSERT INTO um_user_role (user_id, role_id, `system`, client) VALUES (1, 1, 'DEV', '100'), (2, 2, 'DEV', '100')");
        // A crit_role rule is broken by holding the role linked to it in sod_crit_role.
        int risk = h.exec("INSERT INTO sod_rule (`system`, client, name, signature, rule_type) VALUES ('DEV', '100', 'Admin role', 'CR01', 'crit_role')");
        h.exec("INSERT INTO sod_crit_role (rule_id, role_id) VALUES (?, 1)", risk);
        // ac_risk names the rule, and ac_auto_report 1 asks for the report to be attached to the
        // new check.
        int control = control(h, "Admin review", 1, ", ac_risk, ac_auto_report", ", " + risk + ", 1");

        assertEquals(0, h.run("cn.rallalin.Task", "taskid=" + task), h.log("Task.log"));

        List<String[]> checks = h.query("SELECT id, ac_risk, ac_auto_report FROM ic_check WHERE control_id = ?", control);
        assertEquals(1, checks.size(), h.log("Task.log"));
        assertArrayEquals(new String[]{"" + risk, "1"}, Arrays.copyOfRange(checks.get(0), 1, 3));
        // The report is stored as a response from AutoReporter with user_role 2. The file column
        // holds the workbook encoded in Base64.
        List<String[]> files = h.query("SELECT r.user, r.user_role, f.file_type, f.file FROM ic_response r JOIN ic_response_file f ON f.response_id = r.id WHERE r.check_id = ?",
                checks.get(0)[0]);
        assertEquals(1, files.size(), h.log("Task.log"));
        assertEquals("AutoReporter", files.get(0)[0]);
        assertEquals("2", files.get(0)[1]);
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", files.get(0)[2]);
        List<String> rows = new ArrayList<>();
        // Each row is joined with '|' and given a trailing '|', so contains("|X|") matches a whole
        // cell in any column but the first.
        for (List<String> row : Harness.sheets(new ByteArrayInputStream(Base64.getDecoder().decode(files.get(0)[3]))).get("Data")) {
            rows.add(String.join("|", row) + "|");
        }
        assertEquals(2, rows.size(), "the header and ALICE's violation: " + rows);
        assertTrue(rows.get(1).contains("|CR01|") && rows.get(1).contains("|ALICE|") && rows.get(1).contains("|Z_ADMIN|"), rows.get(1));
    }

    @Test
    void eachAutoReportHoldsTheViolationsOfItsOwnRisk() throws Exception {
        Harness h = new Harness("ic_autoreports");
        int task = seed(h);
        // ALICE alone, with Z_ROLE1 and Z_ROLE3: CR01 (Z_ROLE1) and CR03 (Z_ROLE3) are broken, CR02 (Z_ROLE2) is not.
        h.exec("INSERT INTO um_user (id, `system`, client, user) VALUES (1, 'DEV', '100', 'ALICE')");
        h.exec("INSERT INTO um_user_role (user_id, role_id, `system`, client) VALUES (1, 1, 'DEV', '100'), (1, 3, 'DEV', '100')");
        // Each pass creates role n, rule CR0n linked to that role, and a control for that rule.
        // User 1 holds roles 1 and 3 only.
        for (int role = 1; role <= 3; role++) {
            h.exec("INSERT INTO um_role (id, `system`, client, role) VALUES (?, 'DEV', '100', ?)", role, "Z_ROLE" + role);
            int risk = h.exec("INSERT INTO sod_rule (`system`, client, name, signature, rule_type) VALUES ('DEV', '100', 'Role', ?, 'crit_role')", "CR0" + role);
            h.exec("INSERT INTO sod_crit_role (rule_id, role_id) VALUES (?, ?)", risk, role);
            control(h, "CR0" + role + " review", 1, ", ac_risk, ac_auto_report", ", " + risk + ", 1");
        }

        assertEquals(0, h.run("cn.rallalin.Task", "taskid=" + task), h.log("Task.log"));

        // Ordering by check name puts the CR01, CR02 and CR03 reviews at indexes 0, 1 and 2.
        List<String[]> files = h.query("SELECT f.file FROM ic_check c JOIN ic_response r ON r.check_id = c.id JOIN ic_response_file f ON f.response_id = r.id ORDER BY c.name");
        assertEquals(3, files.size(), h.log("Task.log"));
        for (int i = 0; i < 3; i++) {
            List<List<String>> rows = Harness.sheets(new ByteArrayInputStream(Base64.getDecoder().decode(files.get(i)[0]))).get("Data");
            // Index 1 is CR02, whose role user 1 lacks, so its sheet holds only the header.
            assertEquals(i == 1 ? 1 : 2, rows.size(), "CR01 and CR03: the header and ALICE's violation, CR02: the header: " + rows);
            assertTrue(i == 1 || rows.get(1).contains("Z_ROLE" + (i + 1)), "the violation names its own role: " + rows);
        }
    }

    @Test
    void executerAndOverdueMailsGoOutOncePerPeriod() throws Exception {
        Harness h = new Harness("ic_mails");
        int task = seed(h);
        // Mail to executers is switched on, the sender address is set, and
        // notification_overdue_frequency is 2.
        h.exec("INSERT INTO settings_ic (`system`, client, notification_language, notification_sender_mail, notification_overdue_frequency, mail_to_executer) "
                + "VALUES ('DEV', '100', 'en', 'ic@example.com', 2, 1)");
        // The first executer has no address of its own nor in um_user; the second has one in um_user.
        h.exec("INSERT INTO ic_approvers (id, `system`, client, user, approver, email) VALUES (5, 'DEV', '100', 'NOMAIL', 'No Mail', NULL), (6, 'DEV', '100', 'SAPMAIL', 'Sam Sap', '')");
        h.exec("INSERT INTO um_user (`system`, client, user, mail) VALUES ('DEV', '100', 'SAPMAIL', 'sam@example.com')");
        // send_mail 1 makes the new check mail its executers and set mailed to 1. The control
        // below lacks it, so its check stays at 0 and its executer gets nothing.
        int mailed = control(h, "Mailed", 3, ", send_mail", ", 1");
        h.exec("INSERT INTO ic_control_executer (control_id, approver_id) VALUES (?, 5), (?, 6)", mailed, mailed);
        int quiet = control(h, "Quiet", 3, "", "");
        h.exec("INSERT INTO ic_control_executer (control_id, approver_id) VALUES (?, 1)", quiet);
        // Checks of another control: one waiting too long for approval, one overdue for its executer.
        int done = control(h, "Old", 6, "", "");
        // A status 1 check past its due date mails its approver, approver 2, about approval.
        int toApprove = h.exec("INSERT INTO ic_check (control_id, `system`, client, name, due_date, status) VALUES (?, 'DEV', '100', 'Old to approve', CURDATE() - INTERVAL 10 DAY, 1)", done);
        h.exec("INSERT INTO ic_check_approvers (check_id, approver_id) VALUES (?, 2)", toApprove);
        // A status 0 check past its due date mails its executer, approver 1, as overdue.
        int toExecute = h.exec("INSERT INTO ic_check (control_id, `system`, client, name, due_date, status) VALUES (?, 'DEV', '100', 'Old to execute', CURDATE() - INTERVAL 10 DAY, 0)", done);
        h.exec("INSERT INTO ic_check_executers (check_id, approver_id) VALUES (?, 1)", toExecute);

        assertEquals(0, h.run("cn.rallalin.Task", "taskid=" + task), h.log("Task.log"));
        // The second run must add no mails, so the three expected messages prove each mail is sent
        // once per period.
        assertEquals(0, h.run("cn.rallalin.Task", "taskid=" + task), h.log("Task.log"));

        MimeMessage[] received = greenMail.getReceivedMessages();
        List<String> mails = new ArrayList<>();
        for (MimeMessage m : received) {
            mails.add(m.getAllRecipients()[0] + " " + m.getSubject());
        }
        // Sorting by recipient and subject makes the comparison independent of the order in which
        // mails were sent.
        mails.sort(null);
        assertEquals(List.of("adam@example.com CN Internal Controls DEV/100: Due controls to approve this week",
                "eve@example.com CN Internal Controls DEV/100: Overdue controls to execute",
                "sam@example.com CN Internal Controls DEV/100: Upcoming control to execute"), mails, h.log("Task.log"));
        for (MimeMessage m : received) {
            assertEquals("ic@example.com", m.getFrom()[0].toString());
        }
        for (MimeMessage m : received) {
            // The upcoming-control mail must name the control it concerns.
            if (m.getSubject().endsWith("Upcoming control to execute")) {
                assertTrue(GreenMailUtil.getBody(m).contains("Mailed"), GreenMailUtil.getBody(m));
            }
        }
        assertEquals("1", h.query("SELECT mailed FROM ic_check WHERE control_id = ?", mailed).get(0)[0]);
        assertEquals("0", h.query("SELECT mailed FROM ic_check WHERE control_id = ?", quiet).get(0)[0]);
        // After the runs, a row for DEV/100 is expected in ic_overdue_check.
        assertFalse(h.query("SELECT * FROM ic_overdue_check WHERE `system` = 'DEV' AND client = '100'").isEmpty());
    }
}
