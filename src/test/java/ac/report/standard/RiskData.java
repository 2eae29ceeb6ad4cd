package ac.report.standard;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import testsupport.Harness;

/**
 * System DEV/100 with one risk of each type and the users that break them:
 * <ul>
 * <li>CR01 (crit_role, role R_ADMIN): CRITUSER holds R_ADMIN.</li>
 * <li>SR01 (sod_role2, R_PAY with R_VENDOR): SODROLEUSER holds both through composite C_FINANCE.</li>
 * <li>CT01 (crit_tcode SU01): TCODEUSER gets R_USERADMIN (S_TCODE SU01) from reference user REFUSER.</li>
 * <li>SF01 (sod_func "Post invoices" FB60 + F_BKPF_BUK ACTVT 01 with "Pay vendors" F110 + ACTVT 02):
 * SODFUNCUSER and SODFUNCTWIN hold R_INVOICE and R_PAYMENT, both for company code ($BUKRS) 1000
 * (the twin has the same roles, so the reports reuse the first one's results); ORGUSER holds
 * R_INVOICE (1000) and R_PAYMENT_2000 (2000); composite C_AP, assigned to nobody, holds both.</li>
 * <li>CLEANUSER holds R_DISPLAY (FB03) and breaks nothing.</li>
 * </ul>
 * Users are dialog users (A) but REFUSER (L); the reports select userType A.
 */
final class RiskData {

    final Harness h;
    final int bukrsField;
    /**
     * Role name to id, filled by role(). A role must be created before bookkeeping, composite or
     * user names it; bookkeeping fails unboxing an unknown name.
     */
    private final Map<String, Integer> roles = new LinkedHashMap<>();

    RiskData(Harness h) throws Exception {
        this.h = h;
        int tcd = field("TCD");
        bukrsField = field("BUKRS");
        int actvt = field("ACTVT");
        int sTcode = h.exec("INSERT INTO sod_auth_object (`system`, client, object, field1_id) VALUES ('DEV', '100', 'S_TCODE', ?)", tcd);
        int bkpf = h.exec("INSERT INTO sod_auth_object (`system`, client, object, field1_id, field2_id) VALUES ('DEV', '100', 'F_BKPF_BUK', ?, ?)",
                bukrsField, actvt);
        // Keeps the id of the SU01 row for CT01; it stays 0 if SU01 is not in the list.
        int su01 = 0;
        for (String tcode : new String[]{"SU01", "FB60", "F110", "FB03"}) {
            int id = h.exec("INSERT INTO um_tcode (`system`, client, tcode) VALUES ('DEV', '100', ?)", tcode);
            su01 = tcode.equals("SU01") ? id : su01;
        }

        // Every single role gets one S_TCODE authorization (auth T-0001) for its tcode.
        role("R_ADMIN", "S", "FB03");
        role("R_PAY", "S", "FB03");
        role("R_VENDOR", "S", "FB03");
        role("R_USERADMIN", "S", "SU01");
        role("R_DISPLAY", "S", "FB03");
        // The org level row must exist before bookkeeping links a role to it.
        int bukrs1000 = orgLevel("1000");
        role("R_INVOICE", "S", "FB60");
        bookkeeping("R_INVOICE", "01", bukrs1000);
        role("R_PAYMENT", "S", "F110");
        bookkeeping("R_PAYMENT", "02", bukrs1000);
        role("R_PAYMENT_2000", "S", "F110");
        bookkeeping("R_PAYMENT_2000", "02", orgLevel("2000"));
        // Composite roles get no authorization of their own, only their singles.
        role("C_FINANCE", "C", null);
        composite("C_FINANCE", "R_PAY", "R_VENDOR");
        role("C_AP", "C", null);
        composite("C_AP", "R_INVOICE", "R_PAYMENT");

        user("CRITUSER", "A", null, "R_ADMIN");
        user("SODROLEUSER", "A", null, "C_FINANCE");
        // REFUSER is type L, so the reports, which select userType A, never list it as a user.
        user("REFUSER", "L", null, "R_USERADMIN");
        user("TCODEUSER", "A", "REFUSER", "R_DISPLAY");
        user("SODFUNCUSER", "A", null, "R_INVOICE", "R_PAYMENT");
        user("SODFUNCTWIN", "A", null, "R_INVOICE", "R_PAYMENT");
        user("ORGUSER", "A", null, "R_INVOICE", "R_PAYMENT_2000");
        user("CLEANUSER", "A", null, "R_DISPLAY");

        int cr01 = risk("CR01", "crit_role", "Administrator role");
        h.exec("INSERT INTO sod_crit_role (rule_id, role_id) VALUES (?, ?)", cr01, roles.get("R_ADMIN"));
        int sr01 = risk("SR01", "sod_role2", "Payments and vendors");
        // The two sides of SR01 go into lists 1 and 2; a user holding a role from each violates
        // it.
        h.exec("INSERT INTO sod_role (rule_id, list, role_id) VALUES (?, 1, ?)", sr01, roles.get("R_PAY"));
        h.exec("INSERT INTO sod_role (rule_id, list, role_id) VALUES (?, 2, ?)", sr01, roles.get("R_VENDOR"));
        int ct01 = risk("CT01", "crit_tcode", "User maintenance");
        h.exec("INSERT INTO sod_crit_tcode (rule_id, tcode_id) VALUES (?, ?)", ct01, su01);
        int sf01 = risk("SF01", "sod_func", "Invoice and pay");
        // Each functionality has one activity: field 1 of S_TCODE is TCD (the tcode), field 2 of
        // F_BKPF_BUK is ACTVT.
        for (String[] f : new String[][]{{"Post invoices", "FB60", "01"}, {"Pay vendors", "F110", "02"}}) {
            int func = h.exec("INSERT INTO sod_functionalities (`system`, client, name) VALUES ('DEV', '100', ?)", f[0]);
            h.exec("INSERT INTO sod_sod_func_func (risk_id, sod_func_id) VALUES (?, ?)", sf01, func);
            int act = h.exec("INSERT INTO sod_activities (func_id) VALUES (?)", func);
            h.exec("INSERT INTO sod_activity_fieldvalues (act_id, object_id, field_number, val_low) VALUES (?, ?, 1, ?)", act, sTcode, f[1]);
            h.exec("INSERT INTO sod_activity_fieldvalues (act_id, object_id, field_number, val_low) VALUES (?, ?, 2, ?)", act, bkpf, f[2]);
        }
        // BUKRS is an organizational level field; it is monitored when a report names it in org_levels.
        h.exec("INSERT INTO sod_analysis_varbl (`system`, client, field_id, include_empty, analysis) VALUES ('DEV', '100', ?, 0, 1)", bukrsField);
    }

    /**
     * Returns the id of the new field row, used as field1_id or field2_id of an object.
     */
    private int field(String name) throws Exception {
        return h.exec("INSERT INTO sod_auth_field (`system`, client, field) VALUES ('DEV', '100', ?)", name);
    }

    /**
     * The description is the name plus " role", e.g. "C_FINANCE role" in the role summary. A null
     * tcode adds no authorization.
     */
    private void role(String name, String type, String tcode) throws Exception {
        int id = h.exec("INSERT INTO um_role (`system`, client, role, type, description) VALUES ('DEV', '100', ?, ?, ?)", name, type, name + " role");
        roles.put(name, id);
        if (tcode != null) {
            h.exec("INSERT INTO um_role_auth (role_id, auth, object, field, low) VALUES (?, 'T-0001', 'S_TCODE', 'TCD', ?)", id, tcode);
        }
    }

    private int orgLevel(String companyCode) throws Exception {
        return h.exec("INSERT INTO org_lvl (varbl, low) VALUES ('$BUKRS', ?)", companyCode);
    }

    /** An F_BKPF_BUK authorization with the activity and company code $BUKRS, filled by the org level. */
    private void bookkeeping(String role, String activity, int orgLevel) throws Exception {
        int id = roles.get(role);
        // Auth T-0002 keeps these two fields apart from the S_TCODE authorization T-0001. The
        // BUKRS value is the variable $BUKRS, which the org level row linked below fills.
        h.exec("INSERT INTO um_role_auth (role_id, auth, object, field, low) VALUES (?, 'T-0002', 'F_BKPF_BUK', 'BUKRS', '$BUKRS')", id);
        h.exec("INSERT INTO um_role_auth (role_id, auth, object, field, low) VALUES (?, 'T-0002', 'F_BKPF_BUK', 'ACTVT', ?)", id, activity);
        h.exec("INSERT INTO um_role_org_lvl (role_id, org_lvl_id, `system`, client) VALUES (?, ?, 'DEV', '100')", id, orgLevel);
    }

    private void composite(String composite, String... singles) throws Exception {
        for (String single : singles) {
            h.exec("INSERT INTO um_role_comp (composite, single) VALUES (?, ?)", roles.get(composite), roles.get(single));
        }
    }

    /**
     * refUser may be null; each named role must already exist in roles.
     */
    private void user(String name, String type, String refUser, String... roleNames) throws Exception {
        int id = h.exec("INSERT INTO um_user (`system`, client, user, type, ref_user) VALUES ('DEV', '100', ?, ?, ?)", name, type, refUser);
        for (String role : roleNames) {
            h.exec("INSERT INTO um_user_role (user_id, role_id, `system`, client) VALUES (?, ?, 'DEV', '100')", id, roles.get(role));
        }
    }

    private int risk(String signature, String type, String name) throws Exception {
        return h.exec("INSERT INTO sod_rule (`system`, client, name, signature, rule_type) VALUES ('DEV', '100', ?, ?, ?)", name, signature, type);
    }

    /**
     * Queues an AC risk report (task type 7) for DEV/100 with the given extra params (JSON members),
     * runs ReportStarter on it and checks that it exits 0.
     */
    int report(String extraParams) throws Exception {
        // extraParams are JSON members appended after userType; an empty string adds none. E.g.
        // "\"summary\":\"X\"" gives {...,"userType":["A"],"summary":"X"}.
        String params = "{\"system\":\"DEV\",\"client\":\"100\",\"language\":\"en\",\"userType\":[\"A\"]" + (extraParams.isEmpty() ? "" : "," + extraParams) + "}";
        int id = h.exec("INSERT INTO queue_task (type, user, `system`, client, params, attributes) VALUES (7, 'tester', 'DEV', '100', ?, '{\"name\":\"Risk report\"}')", params);
        int exit = h.run("cn.fendalix.ReportStarter", "taskid=" + id);
        // A nonzero exit fails the test with both ReportStarter logs attached.
        if (exit != 0) {
            throw new AssertionError("ReportStarter exit " + exit + "\n" + h.log("ReportStarter.log") + "\n" + h.log("ReportStarter_content.log"));
        }
        return id;
    }

    int status(int taskId) throws Exception {
        // Reads the first column of the first row, so an unknown task id throws.
        return Integer.parseInt(h.query("SELECT status FROM queue_task WHERE id = ?", taskId).get(0)[0]);
    }

    /**
     * The rows of the Data sheet of AC_RiskAnalysis_<id>.xlsx, each as header -> cell text.
     */
    List<Map<String, String>> rows(int taskId) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        // The file name carries the task id, e.g. AC_RiskAnalysis_12.xlsx for task 12.
        List<List<String>> data = Harness.sheets(Files.newInputStream(h.reports.resolve("AC_RiskAnalysis_" + taskId + ".xlsx"))).get("Data");
        List<String> header = data.get(0);
        for (List<String> cells : data.subList(1, data.size())) {
            Map<String, String> row = new LinkedHashMap<>();
            for (int c = 0; c < header.size(); c++) {
                // Short rows are padded with "", so every map has all header keys.
                row.put(header.get(c), c < cells.size() ? cells.get(c) : "");
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The rows of one risk (signature) reduced to the given columns joined with " / ", sorted, e.g.
     * "CRITUSER / R_ADMIN".
     */
    List<String> rows(int taskId, String risk, String... columns) throws Exception {
        List<String> lines = new ArrayList<>();
        for (Map<String, String> row : rows(taskId)) {
            // The Risk column holds the signature, such as "CR01".
            if (!row.get("Risk").equals(risk)) {
                continue;
            }
            List<String> cells = new ArrayList<>();
            for (String c : columns) {
                // An unknown column fails the test instead of yielding null.
                if (!row.containsKey(c)) {
                    throw new AssertionError("no column " + c + " in " + row.keySet());
                }
                cells.add(row.get(c));
            }
            lines.add(String.join(" / ", cells));
        }
        // Sorted so comparisons do not depend on the report's row order.
        Collections.sort(lines);
        return lines;
    }
}
