/*
 * Builds a MIME message and sends it over SMTP with the host and credentials from Config,
 * addressed either by comma separated strings or by parsed addresses. send returns false instead
 * of throwing and logs the subject and recipients. The static helpers parse and filter address
 * lists and read the AC workflow sender from settings_sod for a system and client. attachFile must
 * be called before send, which turns a mail with attachments into a multipart body.
 */
package cn;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * An HTML mail sent through the SMTP server apm.ini names.
 */
public class Email {
    private final String from;
    /**
     * to, cc and bcc are set by the string constructor and toAddresses by the other one; send uses
     * toAddresses whenever it is not null.
     */
    private final String to;
    private final String cc;
    private final String bcc;
    private final InternetAddress[] toAddresses;
    private final String subject;
    private final String htmlBody;
    /**
     * File paths added by attachFile, read only when send builds the message.
     */
    private final ArrayList<String> attachments = new ArrayList<>();

    /**
     * to, cc and bcc are comma separated lists; cc and bcc may be empty.
     */
    public Email(String from, String to, String cc, String bcc, String subject, String htmlBody) {
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        // Null marks this mail as addressed by the to string, which send parses.
        this.toAddresses = null;
        this.subject = subject;
        this.htmlBody = htmlBody;
    }

    public Email(String from, InternetAddress[] to, String subject, String htmlBody) {
        this.from = from;
        // to is null here, so the failure log in send prints toAddresses instead.
        this.to = null;
        this.cc = null;
        this.bcc = null;
        this.toAddresses = to;
        this.subject = subject;
        this.htmlBody = htmlBody;
    }

    public void attachFile(String path) {
        attachments.add(path);
    }

    /**
     * @return true when the SMTP server took the mail.
     */
    public boolean send() {
        try {
            Session session = Session.getInstance(Config.getMailProperties());
            MimeMessage message = new MimeMessage(session);
            // Strict parsing makes a malformed sender or recipient throw AddressException, a
            // MessagingException, so send returns false before connecting.
            message.setFrom(new InternetAddress(from, true));
            message.setRecipients(Message.RecipientType.TO, toAddresses != null ? toAddresses : InternetAddress.parse(to, true));
            // cc and bcc headers are set only for non-empty lists, so null and "" both mean none.
            if (!Utils.isEmpty(cc)) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, true));
            }
            if (!Utils.isEmpty(bcc)) {
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, true));
            }
            message.setSubject(subject, "UTF-8");
            // Without attachments the HTML is the whole body; with any, it becomes the first part
            // of a multipart message, and each file follows as a part named after the last element
            // of its path.
            if (attachments.isEmpty()) {
                message.setContent(htmlBody, "text/html; charset=UTF-8");
            } else {
                Multipart multipart = new MimeMultipart();
                MimeBodyPart body = new MimeBodyPart();
                body.setContent(htmlBody, "text/html; charset=UTF-8");
                multipart.addBodyPart(body);
                for (String path : attachments) {
                    MimeBodyPart attachment = new MimeBodyPart();
                    attachment.setDataHandler(new DataHandler(new FileDataSource(path)));
                    attachment.setFileName(new File(path).getName());
                    multipart.addBodyPart(attachment);
                }
                message.setContent(multipart);
            }
            Transport transport = session.getTransport("smtp");
            // The transport connects with the configured host and credentials and sends to every
            // TO, CC and BCC recipient of the message.
            transport.connect(Config.getMailHost(), Config.getMailUsername(), Config.getMailPassword());
            transport.sendMessage(message, message.getAllRecipients());
            transport.close();
            return true;
        } catch (MessagingException | RuntimeException e) {
            // RuntimeException is caught as well as MessagingException, so send reports either
            // kind of failure by returning false; the log names whichever recipient form was used.
            Log.log("Email.send FAILED for '" + subject + "' to '" + (to != null ? to : InternetAddress.toString(toAddresses)) + "'.");
            Log.logException(e);
            return false;
        }
    }

    /**
     * The addresses of a comma or semicolon separated list, or null when the list is empty or not valid.
     */
    public static InternetAddress[] convertEmailString(String emails) {
        // Null and empty input both give null, as an unreadable list does, so callers cannot tell
        // these apart.
        if (Utils.isEmpty(emails)) {
            return null;
        }
        try {
            return InternetAddress.parse(emails.replace(';', ','), true);
        } catch (AddressException e) {
            Log.log("Email.convertEmailString could not read '" + emails + "'.");
            Log.logException(e);
            return null;
        }
    }

    public static boolean isValidEmail(String email) {
        // Null, empty and text without '@' fail before any parsing; the rest must pass a strict
        // parse and validate.
        if (Utils.isEmpty(email) || !email.contains("@")) {
            return false;
        }
        try {
            new InternetAddress(email, true).validate();
            return true;
        } catch (AddressException e) {
            return false;
        }
    }

    /**
     * The valid addresses of the list.
     */
    public static String[] isValidEmails(String[] emails) {
        // Invalid entries are dropped and the order is kept; a list with no valid entries gives an
        // empty array.
        ArrayList<String> valid = new ArrayList<>();
        for (String email : emails) {
            if (isValidEmail(email)) {
                valid.add(email);
            }
        }
        return valid.toArray(Utils.EMPTYSTRINGARRAY);
    }

    /**
     * The sender address of AC workflow notifications (settings_sod.workflow_notifications_email).
     */
    public static String getFromAC(String system, String client) {
        // Only the most recently updated settings row for the system and client is read.
        PreparedStatement ps = DB.prepareStatement("SELECT workflow_notifications_email FROM settings_sod"
                + " WHERE `system` = ? AND client = ? ORDER BY updated DESC LIMIT 1");
        try {
            ps.setString(1, system);
            ps.setString(2, client);
            return DB.preparedStatementGetOne(ps);
        } catch (SQLException e) {
            Log.log("Email.getFromAC FAILED for " + system + "/" + client);
            Log.logException(e);
            return null;
        }
    }
}
