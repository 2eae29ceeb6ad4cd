package ac.notification;

import ac.Workflow;

import cn.DB;
import cn.Email;
import cn.EmailContent;
import cn.Log;
import cn.Translator;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Updated mails for legacy workflows.
 * THis updates as part of the batch legacy analysis job
 */
class LegacyNotificationBatch {
    /**
     * Shared HTML fragments; the mail body is built as raw HTML strings, so these are concatenated
     * directly into the output.
     */
    private final static String breakString = "<br>";
    private final static String boldStart = "<b>";
    private final static String boldEnd = "</b>";
    /**
     * One shared prepared statement used by both sendLegacyNotifications and
     * deleteNotificationQue, so its parameters are reset before each use and concurrent callers
     * would overwrite each other's bindings.
     */
    private final static PreparedStatement PS_selectNotificationQuery = DB.prepareStatement("SELECT `handle`, `admin` FROM sod_legacy_notification_que WHERE `system` = ? AND `client` = ? ORDER BY `admin`;");

    /**
     * Sends a notification Email for the legacy workflows specified
     *
     * @param system the system that generated the workflows
     * @param client the client that generated the workflows
     * @return false if no sender email is configured or the queue could not be read, otherwise true
     */
    public static boolean sendLegacyNotifications(final String system, final String client) {
        // Groups every queued legacy workflow for one system/client by recipient address, so each
        // approver, admin or user gets a single mail listing all of their workflows instead of one
        // mail per workflow.
        Log.log("Sending legacybatch Emails");
        final NotificationSettings settings = NotificationSettings.loadNotificationSettings(system, client);
        // Without a sender address no mail can be built, so the run stops here, but the queue is
        // still emptied and these notifications are not retried on a later run.
        if (settings.getSenderEmail().isEmpty()) {
            Log.log("AC legacyAnalysis sendLegacyNotifications: No sender email for mails - no mails will be sent!\n");
            // the que is cleared even though no mails are sent
            deleteNotificationQue(system, client);
            return false;
        }
        // Extracting all workflow info from the temporary sql que
        // Emails need to be sent to all applicable user, admins, and approvers
        final Map<String, ArrayList<Workflow>> approverWorkflows = new HashMap<>(); // combined map for all approvers that should get an Email
        final Map<String, ArrayList<Workflow>> adminWorkflows = new HashMap<>();// combined map for all admins that should get an Email
        final Map<String, ArrayList<Workflow>> userWorkflows = new HashMap<>();// combined map for all users that should get an Email

        // A failing query or workflow lookup sends no mail and keeps the queue for a later run.
        try {
            PS_selectNotificationQuery.setString(1, system);
            PS_selectNotificationQuery.setString(2, client);
            final ResultSet rs = PS_selectNotificationQuery.executeQuery();
            // This logs the column count of the result (2: handle and admin), not the number of
            // queued workflows.
            Log.log("Found " + rs.getMetaData().getColumnCount() + " workflows in the legacy notification que (" + system + "/" + client + ").");
            while (rs.next()) {
                Log.log("Approver workflows being extracted");
                final Workflow workflow = Workflow.getWorkflowFromHandle(rs.getString("handle"));
                if (settings.mailRequestApprover()) {
                    if (!Utils.isEmpty(workflow.getMailAddrApprovers())) {
                        // One workflow can list several addresses; each valid address gets its own
                        // entry, so a workflow appears once in every recipient's list.
                        final String[] approverEmails = Email.isValidEmails(workflow.getMailAddrApprovers());
                        for (String mail : approverEmails) {
                            // An address that appears under two workflows collects both; the same
                            // workflow listed twice for one address would be added twice.
                            if (approverWorkflows.containsKey(mail)) {
                                approverWorkflows.compute(mail, (key, existingList) -> {
                                    existingList.add(workflow);
                                    return existingList;
                                });
                            } else {
                                final ArrayList<Workflow> newList = new ArrayList<>();
                                newList.add(workflow);
                                approverWorkflows.put(mail, newList);
                            }
                        }
                    } else {
                        Log.log("APPROVER EMAILS NOT AN ARRAY!");
                    }
                }
                // The three role checks are independent, so one address can be an approver, an
                // admin and a user and receive up to three separate mails.
                if (settings.mailRequestAdmin()) {
                    Log.log("Admin workflows being extracted");
                    if (!Utils.isEmpty(workflow.getAddrAdmins())) {
                        final String[] adminEmails = Email.isValidEmails(workflow.getAddrAdmins());
                        for (String mail : adminEmails) {
                            if (adminWorkflows.containsKey(mail)) {
                                adminWorkflows.compute(mail, (key, existingList) -> {
                                    existingList.add(workflow);
                                    return existingList;
                                });
                            } else {
                                final ArrayList<Workflow> newList = new ArrayList<>();
                                newList.add(workflow);
                                adminWorkflows.put(mail, newList);
                            }
                        }
                    } else {
                        Log.log("ADMIN EMAILS NOT AN ARRAY!");
                    }
                }
                if (settings.mailRequestUser()) {
                    Log.log("User workflows being extracted");
                    if (!Utils.isEmpty(workflow.getMailAddrUsers())) {
                        final String[] userEmails = Email.isValidEmails(workflow.getMailAddrUsers());
                        for (String mail : userEmails) {
                            if (userWorkflows.containsKey(mail)) {
                                userWorkflows.compute(mail, (key, existingList) -> {
                                    existingList.add(workflow);
                                    return existingList;
                                });
                            } else {
                                final ArrayList<Workflow> newList = new ArrayList<>();
                                newList.add(workflow);
                                userWorkflows.put(mail, newList);
                            }
                        }
                    } else {
                        Log.log("USER EMAILS NOT AN ARRAY!");
                    }
                }
            }
            rs.close();
        } catch (Exception e) {
            Log.log("Query for unused approvals failed");
            Log.logException(e);
            return false;
        }
        Log.log("Legacy workflows all set and ready to be made into email conent");

        final int app = approverWorkflows.size();
        final int adm = adminWorkflows.size();
        final int usr = userWorkflows.size();
        Log.log(app + " approvers, " + adm + " admins, and " + usr + " users should receive mails." );
        // All mails in this batch use the workflow language from the system/client settings, not a
        // per-recipient language.
        final Translator translator = Translator.getInstance(settings.getWfLanguage());
        if (app > 0) {
            for (Map.Entry<String, ArrayList<Workflow>> entry : approverWorkflows.entrySet()) {
                final String subject = translator.getText(String.format("Access Control  %s/ %s", system, client)) + ": " + translator.getText("Existing access approval");
                final String approver = entry.getKey();
                final ArrayList<Workflow> workflows = entry.getValue();
                // Only approvers get the instructions for acting on the request; admins and users
                // receive the same listing without them.
                final String body = legacyPendingEmail(workflows, translator, true);
                final Email newEmail = new Email(settings.getSenderEmail(), approver, "", "", subject, body);
                newEmail.send();
            }
        }
        if (adm > 0) {
            for (Map.Entry<String, ArrayList<Workflow>> entry : adminWorkflows.entrySet()) {
                final String subject = translator.getText(String.format("Access Control  %s/ %s", system, client)) + ": " + translator.getText("Existing access approval");
                final String admin = entry.getKey();
                final ArrayList<Workflow> workflows = entry.getValue();
                final String body = legacyPendingEmail(workflows, translator, false);
                final Email newEmail = new Email(settings.getSenderEmail(), admin, "", "", subject, body);
                newEmail.send();
            }
        }
        if (usr > 0) {
            for (Map.Entry<String, ArrayList<Workflow>> entry : userWorkflows.entrySet()) {
                final String subject = translator.getText(String.format("Access Control  %s/ %s", system, client)) + ": " + translator.getText("Existing access approval");
                final String user = entry.getKey();
                final ArrayList<Workflow> workflows = entry.getValue();
                final String body = legacyPendingEmail(workflows, translator, false);
                final Email newEmail = new Email(settings.getSenderEmail(), user, "", "", subject, body);
                newEmail.send();
            }
        }
        // When this function goes through successfully all applicable entries in que should be deleted
        deleteNotificationQue(system, client);
        return true;
    }

    /**
     * Generates the contents of an Email for all legacy workflows that user needs
     * to take action on
     *
     * @param workflows    all request related to a mail
     * @param translator   translator instance for some Email-specific words
     * @param isApprover   specifies if we add the reurest to the Email
     * @return the Email's HTML content as a String
     */
    private static String legacyPendingEmail(final ArrayList<Workflow> workflows, final Translator translator, final Boolean isApprover) {
        // Concatenates one pending block per workflow, each followed by a separator line, in the
        // order the workflows were added to the recipient's list.
        Log.log("Generating mails for Legacy Notification.");
        final StringBuilder body = new StringBuilder();
        //using .pending & mailDetails from class
        for (Workflow workflow : workflows) {
            body.append(mailPending(translator, workflow, workflow.getHandle(), isApprover));
            body.append(EmailContent.outLookLine());
        }
        return body.toString();
    }

    /**
     * Creates a new Email for workflows that were sent for approval
     *
     * @param translator   translator instance for some Email-specific words
     * @param workflow     The workflow Instance the Email is for
     * @param handle       the requests handle
     * @param isApprover   if the new mail is for approvers
     * @return an mail text for requests that are pending
     */
    private static String mailPending(Translator translator, Workflow workflow, String handle, boolean isApprover) {
        // Pending block for the legacy batch; differs from NotificationEmailTypes.mailPending in
        // that the approval instructions are added only when isApprover is true.
        Log.log("NotificationTaskHandler mailPending()");
        final StringBuilder body = new StringBuilder();
        body.append(NotificationContent.pending(workflow.getApprovalDetails(), translator));
        if (isApprover) {  // only sending transaction info if user can act on information
            body.append(translator.getText("Please proceed with the approval process through one of the following:") + breakString + "&nbsp;" + breakString);
            body.append(boldStart + translator.getText("SAP GUI:") + boldEnd + " ");
            body.append(translator.getText(" Transaction: /n/APPLISOL/ACRAPPROVE") + breakString);
            body.append(boldStart + translator.getText("FIORI Tile:") + boldEnd + " ");
            body.append(translator.getText("Access Control - Approvals"));
        }
        body.append(NotificationContent.mailDetails(workflow, translator, handle));
        return body.toString();
    }

    /**
     * Deletes SQL que for a system/client combo
     *
     * @param system system reported by user
     * @param client client reported by user
     */
    private static void deleteNotificationQue(final String system, final String client) {
        // Queue cleanup: reads the current handles for this system/client, then deletes exactly
        // those rows.
        Log.log("Clearing legacy notification que for " + system + " / " + client);
        final List<String> handles = new ArrayList<>();
        try {
            PS_selectNotificationQuery.setString(1, system);
            PS_selectNotificationQuery.setString(2, client);
            final ResultSet rs = PS_selectNotificationQuery.executeQuery();
            Log.log("Found " + rs.getMetaData().getColumnCount() + " in legacy notification que for " + system + " / " + client);

            while(rs.next()){
                handles.add(rs.getString("handle"));
            }
        } catch (Exception e) {
            Log.logException(e);
        }
        // An empty list is skipped because an IN clause with no placeholders would be invalid SQL.
        if(handles.size() > 0) {
            try {
                // one placeholder per handle
                final String placeholders = String.join(",", Collections.nCopies(handles.size(), "?"));
                final PreparedStatement ps = DB.prepareStatement("DELETE FROM sod_legacy_notification_que WHERE `system` = ? AND `client` = ? AND `handle` IN (" + placeholders + ")");
                ps.setString(1, system);
                ps.setString(2, client);
                for (int i = 0; i < handles.size(); i++) {
                    // Offset of 3 because parameters 1 and 2 are already taken by system and
                    // client.
                    ps.setString(i + 3, handles.get(i));
                }
                ps.executeUpdate();
                ps.close();
            } catch (Exception e) {
                Log.logException(e);
            }
            Log.log("Cleared legacy notification que for " + system + " / " + client);
        } else {
            Log.log("No legacy notification que to clear for " + system + " / " + client);
        }
    }


}
