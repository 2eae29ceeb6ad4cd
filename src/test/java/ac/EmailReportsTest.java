/*
 * Sets up one queued scheduled report for two users and runs ac.EmailReports for DEV/100 through
 * the harness. It then checks the mails caught by the GreenMail extension and that queued_reports
 * is empty. The settings row supplies the sender address, the um_user rows supply the recipients'
 * addresses, and the queue_task attributes supply the report name used in the subject. The file
 * written under the harness's reports folder is what the mail must carry as its attachment.
 */
package ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import testsupport.Harness;

/**
 * A queued scheduled report is mailed to the user who queued it, with its file, and leaves the
 * queue.
 */
class EmailReportsTest {
    /**
     * The run under test sends to this mail server, and the assertions below read the messages it
     * received.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = Harness.greenMail();

    @Test
    void queuedReportIsMailedWithItsFileAndDequeued() throws Exception {
        Harness h = new Harness("emailreports");
        h.exec("INSERT INTO settings_sod (`system`, client, workflow_notifications_email) VALUES ('DEV', '100', 'ac@example.com')");
        h.exec("INSERT INTO um_user (`system`, client, user, first_name, last_name, mail) VALUES ('DEV', '100', 'ALICE', 'Alice', 'Able', 'alice@example.com'),"
                + " ('DEV', '100', 'BOB', 'Bob', 'Baker', 'bob@example.com')");
        // The returned number is used as the task id. Both queued_reports rows and the report file
        // name are keyed by it, so all three must agree.
        int task = h.exec("INSERT INTO queue_task (type, user, `system`, client, params, attributes) VALUES (7, 'ALICE', 'DEV', '100', ?, ?)",
                "{\"language\":\"en\",\"outputFormat\":1}", "{\"fav\":\"S\",\"frequency\":3,\"name\":\"Monthly SoD\"}");
        // Both rows point to the same task, so one report yields two mails; the assertions expect
        // ALICE's to arrive first and BOB's second.
        h.exec("INSERT INTO queued_reports (report_id, user, `system`, client) VALUES (?, 'ALICE', 'DEV', '100'), (?, 'BOB', 'DEV', '100')", task, task);
        Files.writeString(h.reports.resolve("AC_RiskAnalysis_" + task + ".xlsx"), "the report");

        // Exit code 0 is required, and the job's log is the failure message, so a failing run
        // shows what the job wrote.
        assertEquals(0, h.run("ac.EmailReports", "system=DEV", "client=100"), h.log("EmailReports.log"));

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length, "each user who queued the report gets it" + h.log("EmailReports.log"));
        MimeMessage m = received[0];
        assertEquals("alice@example.com", m.getAllRecipients()[0].toString());
        assertEquals("bob@example.com", received[1].getAllRecipients()[0].toString());
        assertEquals("ac@example.com", m.getFrom()[0].toString());
        assertEquals("AC Scheduled report 'Monthly SoD'", m.getSubject());
        // Body part 0 is the text naming who queued the report; part 1 is the attachment.
        Multipart parts = (Multipart) m.getContent();
        assertTrue(((String) parts.getBodyPart(0).getContent()).contains("Scheduled by ALICE (DEV/100)"));
        BodyPart file = parts.getBodyPart(1);
        assertEquals("AC_RiskAnalysis_" + task + ".xlsx", file.getFileName());
        assertEquals("the report", new String(file.getInputStream().readAllBytes()));
        // No row is left, BOB's included, once both mails are out.
        assertTrue(h.query("SELECT * FROM queued_reports").isEmpty());
    }
}
