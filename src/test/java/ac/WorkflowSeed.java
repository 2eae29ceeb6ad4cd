package ac;

import testsupport.Harness;

/**
 * A small AC set-up on DEV/100 for the workflow tests: ALICE gets Z_VENDOR on top of Z_PAY, which
 * breaks risk R001 ("Pay and create vendor", reaction workflow); APPR1 approves it (no substitute),
 * ADMIN1 requests. Workflows are seeded directly, as ac.Workflow saves them with MySQL 8 syntax.
 */
public final class WorkflowSeed {
    /**
     * %d is the violation id: workflow() puts 0 and legacyWorkflow() puts 1, matching the
     * violation_id stored with each. The substitute is the string "null", not a JSON null.
     */
    public static final String APPROVAL_DETAILS = "[{\"ruleId\":1,\"violation\":%d,\"minApprovers\":1,\"approvers\":[{\"approverText\":\"Finance approver\","
            + "\"username\":\"APPR1\",\"substitute\":\"null\",\"system\":\"DEV\",\"client\":\"100\",\"email\":\"appr1@example.com\"}]}]";
    /**
     * Z_PAY (id 1) is held already, Z_VENDOR (id 2) is the new assignment: "assign" is true for a
     * role the user holds, as RoleExtractor and NotificationContent read it ("unAssigned" roles are
     * the new role assignments of the mail).
     */
    public static final String CAUSES = "[[{\"r_id\":1,\"c_id\":0,\"assign\":true},{\"r_id\":2,\"c_id\":0,\"assign\":false}]]";

    private final Harness h;

    public WorkflowSeed(Harness h) throws Exception {
        this.h = h;
        // Nine flags turn on every notification; NotificationTaskHandlerTest cuts this to six so a
        // rejection mails no one.
        h.exec("INSERT INTO settings_sod (`system`, client, workflow_notifications, workflow_notifications_email, workflow_notifications_language)"
                + " VALUES ('DEV', '100', '111111111', 'ac@example.com', 'en')");
        h.exec("INSERT INTO um_user (id, `system`, client, user, first_name, last_name, mail) VALUES"
                + " (1, 'DEV', '100', 'ALICE', 'Alice', 'Able', 'alice@example.com'),"
                + " (2, 'DEV', '100', 'APPR1', 'Anna', 'Approver', 'appr1@example.com'),"
                + " (3, 'DEV', '100', 'ADMIN1', 'Adam', 'Admin', 'admin1@example.com')");
        h.exec("INSERT INTO um_role (id, `system`, client, role) VALUES (1, 'DEV', '100', 'Z_PAY'), (2, 'DEV', '100', 'Z_VENDOR')");
        h.exec("INSERT INTO sod_rule (id, `system`, client, name, signature, rule_type, description, warning_id, approver_minimum)"
                + " VALUES (1, 'DEV', '100', 'Pay and create vendor', 'R001', 'sod_role2', 'Can pay own vendors', 4, 1)");
        h.exec("INSERT INTO sod_approvers (id, `system`, client, user, approver, email) VALUES (1, 'DEV', '100', 'APPR1', 'Finance approver', 'appr1@example.com')");
        // Links risk 1 to approver 1, so APPR1 is the risk's approver.
        h.exec("INSERT INTO sod_risk_approver VALUES (1, 1)");
        // check() writes into sod_preventive_check_violation_dev_100, so this table must exist
        // before any workflow or check is seeded.
        violationTable("dev", "100");
    }

    /**
     * The preventive check's violation table of a system and client, as the loader makes it.
     */
    public void violationTable(String system, String client) throws Exception {
        // system and client go into the table name as given, lower-case for the names the other
        // methods use.
        h.exec("CREATE TABLE sod_preventive_check_violation_" + system + "_" + client + " (id int NOT NULL AUTO_INCREMENT, handle varchar(64) NOT NULL,"
                + " `system` varchar(10) NOT NULL, client varchar(3) NOT NULL, username varchar(40) NOT NULL, rule_id int NOT NULL, rule_name varchar(255),"
                + " approver varchar(255), approved tinyint NOT NULL DEFAULT 0, type varchar(10) NOT NULL DEFAULT 'new', causes_json mediumtext,"
                + " created_timestamp timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (id)) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
    }

    /**
     * A preventive-check workflow of ADMIN1 for ALICE getting Z_VENDOR, with its check and violation.
     */
    public void workflow(String handle, String status, String created) throws Exception {
        // The workflow and its check share the handle and the created time.
        h.exec("INSERT INTO sod_workflow (handle, `system`, client, admin, status, addrs_users, addrs_approvers, addrs_admin, approval_details, violation_id, run, created)"
                + " VALUES (?, 'DEV', '100', 'ADMIN1', ?, '[\"alice@example.com\"]', '[\"appr1@example.com\"]', '[\"admin1@example.com\"]', ?, 0, 1, ?)",
                handle, status, String.format(APPROVAL_DETAILS, 0), created);
        check(handle, "ADMIN1", "workflow", created, "new");
    }

    /**
     * A preventive check of admin (with one violation of R001 for ALICE of the given type).
     */
    public void check(String handle, String admin, String action, String timestamp, String type) throws Exception {
        h.exec("INSERT INTO sod_preventive_check (handle, timestamp, `system`, client, username, analysis_complete, action, action_ts, assignments_json)"
                + " VALUES (?, ?, 'DEV', '100', ?, 1, ?, ?, ?)", handle, timestamp, admin, action, timestamp,
                "[{\"user\":{\"username\":\"ALICE\",\"system\":\"DEV\",\"client\":\"100\"},\"new\":true,\"roles\":[{\"role\":\"Z_VENDOR\"}]}]");
        // The violation's type comes from the caller; workflow() always passes "new".
        h.exec("INSERT INTO sod_preventive_check_violation_dev_100 (handle, `system`, client, username, rule_id, rule_name, approver, type, causes_json)"
                + " VALUES (?, 'DEV', '100', 'ALICE', 1, 'Pay and create vendor', 'Finance approver', ?, ?)", handle, type, CAUSES);
    }

    /**
     * The legacy violation 1 (ALICE holds Z_PAY and Z_VENDOR) and its workflow, started by
     * AC_autostart with the AC sender as admin address.
     */
    public void legacyWorkflow(String handle) throws Exception {
        // Creates the legacy table, so this can run only once per database.
        h.exec("CREATE TABLE sod_legacy_dev_100 (id int NOT NULL AUTO_INCREMENT, user_id int NOT NULL, risk_id int NOT NULL, approved tinyint NOT NULL,"
                + " preventive_check_handle varchar(32) DEFAULT NULL, causes MEDIUMTEXT NULL, created timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                + " updated timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP, PRIMARY KEY (id))");
        // Both roles are held already (assign true), unlike CAUSES, where Z_VENDOR is new.
        h.exec("INSERT INTO sod_legacy_dev_100 (id, user_id, risk_id, approved, preventive_check_handle, causes) VALUES (1, 1, 1, 0, ?, ?)",
                handle, "[[{\"r_id\":1,\"c_id\":0,\"assign\":true},{\"r_id\":2,\"c_id\":0,\"assign\":true}]]");
        h.exec("INSERT INTO sod_workflow (handle, `system`, client, admin, status, addrs_users, addrs_approvers, addrs_admin, approval_details, violation_id, run)"
                + " VALUES (?, 'DEV', '100', 'AC_autostart', 'pending', '[\"alice@example.com\"]', '[\"appr1@example.com\"]', '[\"ac@example.com\"]', ?, 1, 1)",
                handle, String.format(APPROVAL_DETAILS, 1));
    }
}
