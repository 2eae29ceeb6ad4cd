package cn;

/**
 * HTML pieces for notification mails.
 */
public class EmailContent {

    /**
     * Opens a table and writes its translated header row; the caller adds the rows and "</table>".
     */
    public static String makeTableHeader(String[] headers, Translator translator) {
        // Uses inline attributes and styles, as the mail carries no stylesheet. Header texts are
        // translated; cell texts are not.
        StringBuilder sb = new StringBuilder("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\" style=\"border-collapse:collapse;\"><tr>");
        for (String header : headers) {
            sb.append("<th style=\"text-align:left;\">").append(translator.getText(header)).append("</th>");
        }
        return sb.append("</tr>").toString();
    }

    /**
     * One table cell; style is CSS, and may be null or empty.
     */
    public static String makeTableCell(String text, String style) {
        // The text goes in as is; null gives an empty cell.
        return (Utils.isEmpty(style) ? "<td>" : "<td style=\"" + style + "\">") + (text == null ? "" : text) + "</td>";
    }

    /**
     * A separator line between blocks of a mail.
     */
    public static String outLookLine() {
        return "<hr style=\"border:none;border-top:1px solid #999999;\"/>";
    }
}
