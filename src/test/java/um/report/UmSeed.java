package um.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import testsupport.Harness;

/**
 * A small SAP system DEV/100 for the UM reports: users ALICE (FIN), BOB (FIN, locked) and CAROL (HR,
 * expired); roles Z_FI (FB01, FB03; ALICE and BOB), Z_HR (PA20; CAROL);
 * their usage in January 2024 (ALICE FB01 on 2 days, BOB FB03 and CAROL PA20 on 1) and Fiori
 * usage; and the helpers that queue a report task and read its output.
 */
final class UmSeed {
    static final String FROM = "2024-01-01", TO = "2024-01-31";

    /**
     * Each field holds the value h.exec returns for its insert and is later passed as user_id,
     * role_id or tcode_id.
     */
    int alice, bob, carol, zFi, zHr, fb01, fb03, pa20;

    UmSeed(Harness h) throws Exception {
        alice = h.exec("INSERT INTO um_user (`system`, client, user, first_name, last_name, user_group, license_type, locked) VALUES ('DEV', '100', 'ALICE', 'Alice', 'A', 'FIN', 'GB', '')");
        bob = h.exec("INSERT INTO um_user (`system`, client, user, first_name, last_name, user_group, license_type, locked) VALUES ('DEV', '100', 'BOB', 'Bob', 'B', 'FIN', 'GB', 'L')");
        // CAROL's valid_to is before FROM, so she counts as expired for the whole report period.
        carol = h.exec("INSERT INTO um_user (`system`, client, user, first_name, last_name, user_group, license_type, locked, valid_to) VALUES ('DEV', '100', 'CAROL', 'Carol', 'C', 'HR', 'GB', '', '2020-01-01')");
        zFi = h.exec("INSERT INTO um_role (`system`, client, role, type, description, star_category_step) VALUES ('DEV', '100', 'Z_FI', 'S', 'Finance', 2)");
        zHr = h.exec("INSERT INTO um_role (`system`, client, role, type, description, star_category_step) VALUES ('DEV', '100', 'Z_HR', 'S', 'Human resources', 1)");
        fb01 = h.exec("INSERT INTO um_tcode (`system`, client, tcode, description) VALUES ('DEV', '100', 'FB01', 'Post document')");
        fb03 = h.exec("INSERT INTO um_tcode (`system`, client, tcode, description) VALUES ('DEV', '100', 'FB03', 'Display document')");
        pa20 = h.exec("INSERT INTO um_tcode (`system`, client, tcode, description) VALUES ('DEV', '100', 'PA20', 'Display HR data')");
        roleTcode(h, zFi, fb01, "FB01");
        roleTcode(h, zFi, fb03, "FB03");
        roleTcode(h, zHr, pa20, "PA20");
        h.exec("INSERT INTO um_user_role (user_id, role_id, `system`, client) VALUES (?, ?, 'DEV', '100')", alice, zFi);
        h.exec("INSERT INTO um_user_role (user_id, role_id, `system`, client) VALUES (?, ?, 'DEV', '100')", bob, zFi);
        h.exec("INSERT INTO um_user_role (user_id, role_id, `system`, client) VALUES (?, ?, 'DEV', '100')", carol, zHr);
        h.exec("INSERT INTO um_starfile_cat (`system`, client, step, rule) VALUES ('DEV', '100', 1, 'Professional'), ('DEV', '100', 2, 'Functional')");
        // The usage tables are per system and client, named after DEV/100 in lower case.
        h.exec("CREATE TABLE um_usage_dev_100 (`user` VARCHAR(40) NOT NULL, `tcode` VARCHAR(40) NOT NULL, `date` DATE NOT NULL,"
                + " `type` VARCHAR(10) NOT NULL DEFAULT '', `program` VARCHAR(40) NOT NULL DEFAULT '')"
                + " DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
        usage(h, "ALICE", "FB01", "2024-01-10");
        usage(h, "ALICE", "FB01", "2024-01-11");
        usage(h, "ALICE", "FB01", "2023-06-01"); // outside the report's dates
        usage(h, "BOB", "FB03", "2024-01-12");
        usage(h, "CAROL", "PA20", "2024-01-15");
        h.exec("CREATE TABLE um_usage_fiori_dev_100 (username VARCHAR(40) NOT NULL, `system` VARCHAR(10) NOT NULL, client VARCHAR(3) NOT NULL,"
                + " fioriref VARCHAR(255), fiorilink VARCHAR(1024), `timestamp` DATETIME NOT NULL) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
        h.exec("INSERT INTO um_usage_fiori_dev_100 VALUES ('ALICE', 'DEV', '100', 'F0718', '#Journal-post', '2024-01-09 10:00:00'),"
                + " ('BOB', 'DEV', '100', 'F1234', '#Supplier-display', '2024-01-05 10:00:00'),"
                + " ('CAROL', 'DEV', '100', 'F0001', '#Employee-display', '2023-12-20 10:00:00')"); // outside the report's dates
        // ALICE gets step 2 (Functional) and BOB step 1 (Professional), matching the
        // um_starfile_cat steps. CAROL gets no step.
        h.exec("INSERT INTO um_dash_star_user (user_id, step) VALUES (?, 2), (?, 1)", alice, bob);
    }

    private static void roleTcode(Harness h, int role, int tcodeId, String tcode) throws Exception {
        h.exec("INSERT INTO um_role_tcode (role_id, tcode_id, `system`, client) VALUES (?, ?, 'DEV', '100')", role, tcodeId);
        // Each role/tcode link is mirrored by an S_TCODE authorization for the same tcode, so the
        // two tables agree.
        h.exec("INSERT INTO um_role_auth (role_id, auth, object, field, low) VALUES (?, 'T1', 'S_TCODE', 'TCD', ?)", role, tcode);
    }

    private static void usage(Harness h, String user, String tcode, String date) throws Exception {
        // The program is "SAPM" plus the tcode, for example "SAPMFB01".
        h.exec("INSERT INTO um_usage_dev_100 (user, tcode, `date`, type, program) VALUES (?, ?, ?, 'DIA', ?)", user, tcode, date, "SAPM" + tcode);
    }

    /** The params the front end sends for a UM report, with the given keys added or replaced. */
    static JSONObject params(String type, Object... keysAndValues) {
        JSONObject p = new JSONObject().put("type", type).put("system", "DEV").put("client", "100").put("language", "en")
                .put("outputFormat", 1).put("licCat", "").put("roleType", "").put("fromDate", FROM).put("toDate", TO);
        // Arguments come in key/value pairs, and an odd count throws
        // ArrayIndexOutOfBoundsException. A key that matches a default replaces it.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            p.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return p;
    }

    /** Queues a UM report task (type 0) and starts it through ReportStarter; returns the task id. */
    static int start(Harness h, JSONObject params) throws Exception {
        // Params are stored as their JSON text, with empty attributes and status 1.
        int id = h.exec("INSERT INTO queue_task (type, user, `system`, client, params, attributes, status) VALUES (0, 'test', 'DEV', '100', ?, '{}', 1)",
                params.toString());
        // ReportStarter must exit with 0. On failure, both of its logs become the assertion
        // message.
        assertEquals(0, h.run("cn.fendalix.ReportStarter", "taskid=" + id), h.log("ReportStarter.log") + h.log("ReportStarter_content.log"));
        return id;
    }

    static int status(Harness h, int id) throws Exception {
        // Throws IndexOutOfBoundsException if no task has this id.
        return Integer.parseInt(h.query("SELECT status FROM queue_task WHERE id = ?", id).get(0)[0]);
    }

    /** The second cell of the first row whose first cell is the label. */
    static String selection(List<List<String>> rows, String label) {
        // Rows with fewer than two cells are skipped so that get(1) cannot fail. Returns null when
        // no row has the label.
        return rows.stream().filter(r -> r.size() > 1 && r.get(0).equals(label)).map(r -> r.get(1)).findFirst().orElse(null);
    }

    /** The lines of a ';' CSV file (every field ends with ';'), each split into its fields. */
    static List<List<String>> csv(Path file) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            String[] fields = line.split(";", -1);
            // The -1 limit keeps trailing empty fields, and dropping the last one removes the
            // empty field after the final ';'. For example, "a;;b;" gives [a, , b], and an empty
            // line gives an empty list.
            rows.add(List.of(fields).subList(0, fields.length - 1));
        }
        return rows;
    }
}
