/*
 * Starts the mail queue sender and the CSV-to-Excel converter as their own programs against a
 * harness database and report directory. A GreenMail server takes the sender's SMTP deliveries so
 * that messages can be inspected. The CSV files are written with the project's own CSVfile and
 * CSVline classes, so the converter reads exactly the format the jobs produce.
 */
package cn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;

import cn.fendalix.CSVfile;
import cn.fendalix.CSVline;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import testsupport.Harness;

/**
 * The mail queue sender and the CSV-to-Excel converter, started as their own programs.
 */
class CoreJobsTest {
    /**
     * The extension is static and registered once for the class, so every message delivered during
     * a test is kept for inspection afterwards.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = Harness.greenMail();

    @Test
    void sendEmailSendsTheQueueAndKeepsInvalidRows() throws Exception {
        Harness h = new Harness("sendemail");
        // The to column holds two comma-separated addresses, and both are expected as TO
        // recipients of one message.
        h.exec("INSERT INTO queue_email (`from`, `to`, cc, bcc, subject, message) VALUES (?, ?, ?, ?, ?, ?)",
                "cn@example.com", "a@example.com,b@example.com", "c@example.com", "d@example.com", "Report ready", "<p>Your <b>report</b></p>");
        // This row's to address is malformed, so it can never be delivered.
        h.exec("INSERT INTO queue_email (`from`, `to`, cc, bcc, subject, message) VALUES (?, ?, ?, ?, ?, ?)",
                "cn@example.com", "bad@@example.com", "", "", "Never sent", "<p>x</p>");

        // The sender is expected to exit with 0 even though one row cannot be sent.
        assertEquals(0, h.run("sendEmail"), h.log("sendEmail.log"));

        MimeMessage[] received = greenMail.getReceivedMessages();
        // GreenMail keeps one copy per delivered address: two to, one cc and one bcc make 4.
        assertEquals(4, received.length, "one delivery per to, cc and bcc address");
        MimeMessage m = received[0];
        assertEquals("Report ready", m.getSubject());
        assertEquals("cn@example.com", m.getFrom()[0].toString());
        assertEquals(2, m.getRecipients(Message.RecipientType.TO).length);
        assertEquals("c@example.com", m.getRecipients(Message.RecipientType.CC)[0].toString());
        assertTrue(m.getContentType().startsWith("text/html"));
        assertEquals("<p>Your <b>report</b></p>", GreenMailUtil.getBody(m).trim());
        // Sent rows are removed from the queue, while the undeliverable row stays for a later run.
        List<String[]> left = h.query("SELECT `to` FROM queue_email");
        assertEquals(1, left.size());
        assertEquals("bad@@example.com", left.get(0)[0]);
    }

    @Test
    void csvToExcelJoinsSelectionsAndDataIntoOneWorkbook() throws Exception {
        Harness h = new Harness("csvtoexcel");
        // The global arguments must be set before CSVfile is used, because the files below land in
        // the harness report directory that the converter is pointed at.
        Arguments.handle(new String[]{"inifile=" + h.ini, "user=test"});
        CSVfile selections = new CSVfile("Rep_selections.csv", true);
        new CSVline(selections, 2).write(new String[]{"Report id", "7"});
        selections.close();
        CSVfile data = new CSVfile("Rep.csv", true);
        CSVline line = new CSVline(data, 3);
        line.add(new String[]{"User", "Risk", "Note"});
        line.write();
        // One field holds a ';' and one holds quotes. The Data sheet must show both unchanged, so
        // the converter has to undo the CSV quoting.
        line.add(new String[]{"ALICE", "R;1", "says \"hi\""});
        line.write();
        line.add(new String[]{"BOB", "12", "00001"});
        line.write();
        data.close();

        String dir = h.reports + "/";
        // The arguments come as pairs of a CSV path and a sheet name. The workbook is expected
        // next to Rep.csv under the same base name.
        assertEquals(0, h.run("csvToExcel", dir + "Rep_selections.csv", "Selections", dir + "Rep.csv", "Data"), h.log("csvToExcel.log"));

        Map<String, List<List<String>>> sheets = Harness.sheets(new FileInputStream(dir + "Rep.xlsx"));
        // The sheets follow the order of the argument pairs.
        assertEquals(List.of("Selections", "Data"), List.copyOf(sheets.keySet()));
        assertEquals(List.of(List.of("Report id", "7")), sheets.get("Selections"));
        assertEquals(List.of(List.of("User", "Risk", "Note"), List.of("ALICE", "R;1", "says \"hi\""), List.of("BOB", "12", "00001")), sheets.get("Data"));
        // A number becomes a number cell; one with a leading zero stays text.
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(dir + "Rep.xlsx"))) {
            // Row 2 is the third data line, so cell 1 holds 12 and cell 2 holds 00001.
            assertEquals(CellType.NUMERIC, wb.getSheet("Data").getRow(2).getCell(1).getCellType());
            assertEquals(CellType.STRING, wb.getSheet("Data").getRow(2).getCell(2).getCellType());
        }
    }
}
