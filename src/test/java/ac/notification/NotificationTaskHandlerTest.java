/*
 * Seeds the workflow set-up, queues tasks the way the front end does, runs
 * ac.notification.NotificationTaskHandler for each task and inspects what the GreenMail server
 * received. mailOf purges the mailboxes, runs one type-11 task for a handle and returns its single
 * message, so each assertion sees only that run's mail. addresses renders the recipients of one
 * header type, and assertDetails checks the body parts shared by every status. The legacy test
 * checks the addresses the type-23 batch mails and that a queue holding an unloadable workflow is
 * left as it is.
 */
package ac.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;

import ac.WorkflowSeed;
import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import testsupport.Harness;

/**
 * Workflow notifications (task type 11) and the legacy batch (task type 23), started as the front
 * end starts them.
 */
class NotificationTaskHandlerTest {
    /**
     * Messages build up across runs within a test, which is why every run here purges first.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = Harness.greenMail();

    @Test
    void eachWorkflowStatusMailsItsRecipientsOnceWithUsersRisksAndRoles() throws Exception {
        Harness h = new Harness("notification");
        WorkflowSeed seed = new WorkflowSeed(h);
        // Each call adds a workflow plus its preventive check and violation row, and the handle
        // ties them together.
        seed.workflow("H_PENDING", "pending", "2026-01-10 10:00:00");
        seed.workflow("H_APPROVED", "approved", "2026-01-11 10:00:00");
        seed.workflow("H_REJECTED", "rejected", "2026-01-12 10:00:00");
        // These rows carry the comments the approved and rejected mails must show. The rejected
        // one contains an HTML break, which must come out as a real line break.
        h.exec("INSERT INTO sod_workflow_approval (handle, user, `system`, client, action, comment) VALUES"
                + " ('H_APPROVED', 'APPR1', 'DEV', '100', 'approved', 'Fine for the quarter end'),"
                + " ('H_REJECTED', 'APPR1', 'DEV', '100', 'rejected', 'Too risky<br>ask again')");

        // The approver has no substitute (stored as "null"): the mail still goes out.
        MimeMessage pending = mailOf(h, "H_PENDING");
        // The subject is matched exactly, including the double space after "Control".
        assertEquals("Access Control  DEV/ 100: New access request", pending.getSubject());
        // For a pending request the approver is the direct recipient, while the user and the
        // requesting admin are copied.
        assertEquals("[appr1@example.com]", addresses(pending, Message.RecipientType.TO));
        assertEquals("[alice@example.com, admin1@example.com]", addresses(pending, Message.RecipientType.CC));
        assertDetails((String) pending.getContent());

        MimeMessage approved = mailOf(h, "H_APPROVED");
        assertEquals("Access Control  DEV/ 100: Access request approved", approved.getSubject());
        // Once decided, the user becomes the direct recipient and the approver and admin are
        // copied.
        assertEquals("[alice@example.com]", addresses(approved, Message.RecipientType.TO));
        assertEquals("[appr1@example.com, admin1@example.com]", addresses(approved, Message.RecipientType.CC));
        String approvedBody = (String) approved.getContent();
        assertTrue(approvedBody.contains("Fine for the quarter end"), approvedBody);
        assertDetails(approvedBody);

        MimeMessage rejected = mailOf(h, "H_REJECTED");
        assertEquals("Access Control  DEV/ 100: Access request rejected", rejected.getSubject());
        assertEquals("[alice@example.com]", addresses(rejected, Message.RecipientType.TO));
        String rejectedBody = (String) rejected.getContent();
        // CRLF is normalised first so the check does not depend on the line ending used in
        // transport.
        assertTrue(rejectedBody.replace("\r\n", "\n").contains("Too risky\nask again"), "the comment's line break stays a line break: " + rejectedBody);
        assertDetails(rejectedBody);

        // Six flags (request and approval mails only): a rejection mails no one.
        h.exec("UPDATE settings_sod SET workflow_notifications = '111111'");
        // Cleared so that the count below covers only the run with six flags.
        greenMail.purgeEmailFromAllMailboxes();
        // With nine flags the same rejection produced a mail above; with six flags the run must
        // send none.
        int task = h.exec("INSERT INTO queue_task (type, user, `system`, client, params) VALUES (11, 'ADMIN1', 'DEV', '100', '{\"handle\":\"H_REJECTED\"}')");
        assertEquals(0, h.run("ac.notification.NotificationTaskHandler", "taskid=" + task), h.log("NotificationTaskHandler.log"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void legacyBatchSendsOneMailPerAddressAndEmptiesTheQueue() throws Exception {
        Harness h = new Harness("legacynotification");
        WorkflowSeed seed = new WorkflowSeed(h);
        seed.legacyWorkflow("DEV_100_1");
        // One queued legacy workflow, DEV_100_1, with APPR1 as the admin.
        h.exec("INSERT INTO sod_legacy_notification_que (handle, admin, `system`, client) VALUES ('DEV_100_1', 'APPR1', 'DEV', '100')");
        // The params are empty because the batch reads its work from sod_legacy_notification_que.
        int task = h.exec("INSERT INTO queue_task (type, user, `system`, client, params) VALUES (23, 'test', 'DEV', '100', '{}')");

        assertEquals(0, h.run("ac.notification.NotificationTaskHandler", "taskid=" + task), h.log("NotificationTaskHandler.log"));

        // The TreeMap sorts by address, so the key list compares in a fixed order. Each message
        // must have exactly one recipient.
        Map<String, MimeMessage> byAddress = new TreeMap<>();
        for (MimeMessage m : greenMail.getReceivedMessages()) {
            assertEquals(1, m.getAllRecipients().length);
            byAddress.put(m.getAllRecipients()[0].toString(), m);
        }
        assertEquals(List.of("ac@example.com", "alice@example.com", "appr1@example.com"), List.copyOf(byAddress.keySet()),
                h.log("NotificationTaskHandler.log"));
        for (Map.Entry<String, MimeMessage> e : byAddress.entrySet()) {
            String body = (String) e.getValue().getContent();
            assertEquals("Access Control  DEV/ 100: Existing access approval", e.getValue().getSubject());
            assertTrue(body.contains("<td>ALICE</td>") && body.contains("<td>R001</td>") && body.contains("'DEV_100_1'"), body);
            // Comparing the two booleans ties the approval instructions to the approver's mail:
            // present there and absent from the others.
            assertEquals(e.getKey().equals("appr1@example.com"), body.contains("/n/APPLISOL/ACRAPPROVE"), "only the approver is told how to approve");
        }
        // A fully sent batch removes its queue rows.
        assertTrue(h.query("SELECT * FROM sod_legacy_notification_que").isEmpty());

        // A queued workflow that cannot be loaded: no mail goes out and the queue stays for a later run.
        greenMail.purgeEmailFromAllMailboxes();
        // DEV_100_2 has no sod_workflow row, so it cannot be loaded. The batch then sends nothing
        // at all, including for the valid DEV_100_1, and both rows stay queued.
        h.exec("INSERT INTO sod_legacy_notification_que (handle, admin, `system`, client) VALUES ('DEV_100_1', 'APPR1', 'DEV', '100'), ('DEV_100_2', 'APPR2', 'DEV', '100')");
        assertEquals(0, h.run("ac.notification.NotificationTaskHandler", "taskid=" + task), h.log("NotificationTaskHandler.log"));
        assertEquals(0, greenMail.getReceivedMessages().length);
        assertEquals(2, h.query("SELECT * FROM sod_legacy_notification_que").size());
    }

    /**
     * Runs the type-11 task of the handle and returns its one mail (one delivery per recipient).
     */
    private static MimeMessage mailOf(Harness h, String handle) throws Exception {
        // The purge keeps earlier runs' mails out of the received list checked below.
        greenMail.purgeEmailFromAllMailboxes();
        int task = h.exec("INSERT INTO queue_task (type, user, `system`, client, params) VALUES (11, 'ADMIN1', 'DEV', '100', ?)",
                "{\"handle\":\"" + handle + "\"}");
        assertEquals(0, h.run("ac.notification.NotificationTaskHandler", "taskid=" + task), h.log("NotificationTaskHandler.log"));
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertTrue(received.length > 0, "no mail for " + handle + ": " + h.log("NotificationTaskHandler.log"));
        // All deliveries share one Message-ID, meaning a single message went to several recipients
        // rather than separate mails.
        assertEquals(1, Arrays.stream(received).map(NotificationTaskHandlerTest::messageId).distinct().count(), "one mail for " + handle);
        // The number of deliveries must equal the recipient count of that one message, so no
        // recipient is mailed twice or missed.
        assertEquals(received[0].getAllRecipients().length, received.length, "one delivery per recipient");
        return received[0];
    }

    /**
     * Wraps the checked exception so the method can be used inside a stream map.
     */
    private static String messageId(MimeMessage m) {
        try {
            return m.getMessageID();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String addresses(MimeMessage m, Message.RecipientType type) throws Exception {
        Address[] a = m.getRecipients(type);
        // getRecipients returns null when the header is absent, which is rendered as "[]", as for
        // a rejection without copies.
        return a == null ? "[]" : Arrays.stream(a).map(Address::toString).collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * The requester, the affected user, the risk with its approver and reaction, and the new role.
     */
    private static void assertDetails(String body) {
        // The requester's name comes from ADMIN1's um_user row (Adam Admin).
        assertTrue(body.contains("Requested by: Adam Admin ADMIN1 (DEV/100)"), body);
        assertTrue(body.contains("<td>ALICE</td><td>Alice</td><td>Able</td>"), body);
        assertTrue(body.contains("<td>R001</td><td>Pay and create vendor</td><td>Can pay own vendors</td>"
                + "<td>Finance approver APPR1 (DEV/100)</td><td>Approval Workflow</td>"), body);
        assertTrue(body.contains("New role assignments involved in risks:") && body.contains("<td>Z_VENDOR</td>"), body);
        // In CAUSES, Z_PAY has assign true because it is already held, so it must not appear among
        // the new role assignments.
        assertFalse(body.contains("Z_PAY"), "the role held already is not a new assignment: " + body);
    }
}
