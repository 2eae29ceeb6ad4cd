/*
 * Seeds an active notification config for DEV/100 and an inactive one for QAS/200, two issue
 * headers and a queue of six issue events. It then runs the scheduler task and inspects the mails
 * GreenMail received. Every mail must come from the configured sender to the DEV list and mention
 * the G1 issue's description and object field. The subjects must be the confirm, status and two
 * responsible mails in that order, and the notification queue must end empty.
 */
package apm.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import testsupport.Harness;

/**
 * The APM part of the scheduler task (type 18), started as the front end does: cn.rallalin.Task
 * taskid=<task>.
 */
class IssueNotificationTest {
    /**
     * The field is static, so the in-memory mail server from this extension serves the whole
     * class.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = Harness.greenMail();

    @Test
    void queuedIssueEventsSendOneMailEachAndTheQueueEndsEmpty() throws Exception {
        Harness h = new Harness("apm_notify");
        // The task row carries only type 18 and empty JSON; its generated id is passed as taskid.
        int task = h.exec("INSERT INTO queue_task (type, user, params, attributes) VALUES (18, 'test', '{}', '{}')");
        h.exec("INSERT INTO config_issue_notification (`system`, client, `from`, toList, active) VALUES "
                + "('DEV', '100', 'apm@example.com', 'desk@example.com', 1), ('QAS', '200', 'apm@example.com', 'qas@example.com', 0)");
        // serial_no appears in each mail subject, and description in each body.
        h.exec("INSERT INTO cehior_auth_header (unikid, serial_no, `system`, client, user, fornavn, efternavn, tcode, description, responsible) VALUES "
                + "('G1', '0000001', 'DEV', '100', 'ALICE', 'Alice', 'Able', 'FB01', 'Cannot post', 'RESP1'), "
                + "('G2', '0000002', 'QAS', '200', 'BOB', 'Bob', 'Best', 'SU01', 'Cannot lock', 'RESP1')");
        h.exec("INSERT INTO cehior_auth_resp (responsible, email) VALUES ('RESP1', 'resp@example.com')");
        h.exec("INSERT INTO cehior_auth_obj_value (unikid, object, felt, value) VALUES ('G1', 'F_BKPF_BUK', 'BUKRS', '1000')");
        // Events of G1: 2 confirm, 3 status, 4 responsible, 5 comment; G2 (inactive config): confirm;
        // G9 has no header row, so nothing is sent for it.
        h.exec("INSERT INTO issue_event (id, issue_id, user, `system`, client, event_type) VALUES "
                + "(1, 'G1', 'HELPDESK', 'DEV', '100', 2), (2, 'G1', 'HELPDESK', 'DEV', '100', 3), (3, 'G1', 'HELPDESK', 'DEV', '100', 4), "
                + "(4, 'G1', 'HELPDESK', 'DEV', '100', 5), (5, 'G2', 'HELPDESK', 'QAS', '200', 2), (6, 'G9', 'HELPDESK', 'DEV', '100', 2)");
        // This ties status "analyze" to event 2; the second mail's body must contain it.
        h.exec("INSERT INTO issue_status (status, issue_event_id) VALUES ('analyze', 2)");
        // Event 4 gets a comment, yet no comment subject is among the expected mails.
        h.exec("INSERT INTO issue_comment (issue_event_id, comment) VALUES (4, 'Looked at it')");
        h.exec("INSERT INTO queue_issue_notification (issue_guid, issue_event_id) VALUES ('G1', 1), ('G1', 2), ('G1', 3), ('G1', 4), ('G2', 5), ('G9', 6)");

        assertEquals(0, h.run("cn.rallalin.Task", "taskid=" + task), h.log("Task.log"));

        List<String> mails = new ArrayList<>();
        // Every received mail is checked, the cc copy included.
        for (MimeMessage m : greenMail.getReceivedMessages()) {
            mails.add(m.getSubject());
            assertEquals("apm@example.com", m.getFrom()[0].toString());
            assertEquals("desk@example.com", m.getRecipients(Message.RecipientType.TO)[0].toString());
            String body = GreenMailUtil.getBody(m);
            assertTrue(body.contains("Cannot post") && body.contains("BUKRS"), body);
        }
        // The responsible mail is delivered twice: to the list and to the responsible in cc.
        assertEquals(List.of("APM DEV/100: Issue confirmed (0000001)", "APM DEV/100: Issue status changed (0000001)",
                "APM DEV/100: Issue responsible changed (0000001)", "APM DEV/100: Issue responsible changed (0000001)"), mails, h.log("Task.log"));
        // Index 2 is the first of the two responsible mails.
        MimeMessage responsible = greenMail.getReceivedMessages()[2];
        assertEquals("resp@example.com", responsible.getRecipients(Message.RecipientType.CC)[0].toString());
        assertTrue(GreenMailUtil.getBody(greenMail.getReceivedMessages()[1]).contains("analyze"));
        // The entries for G2 and G9, which sent nothing, must be removed too.
        assertEquals(List.of(), h.query("SELECT id FROM queue_issue_notification"));
    }
}
