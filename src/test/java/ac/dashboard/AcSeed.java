package ac.dashboard;

import testsupport.Harness;

/**
 * Small AC data on system DEV client 100: users ALICE (1), BOB (2), CAROL (3); roles Z_ADMIN (1),
 * Z_PAY (2), Z_VEND (3); risk CR1 (1, critical role Z_ADMIN, group 1 "Admin") and risk SR1 (2, SoD
 * of Z_PAY against Z_VEND, group 2 "Finance", mitigated, needs documentation); ALICE holds all three
 * roles, BOB Z_PAY and Z_VEND, CAROL Z_PAY. Task 1 is the dashboard task of DEV / 100.
 */
public final class AcSeed {
    /**
     * Holds static seeding only; no instances.
     */
    private AcSeed() {
    }

    public static void seed(Harness h) throws Exception {
        // Fixed ids let the legacy rows and the assertions name users, roles and risks by number.
        h.exec("INSERT INTO um_user (id, `system`, client, user, first_name, last_name) VALUES "
                + "(1,'DEV','100','ALICE','Alice','Adams'), (2,'DEV','100','BOB','Bob','Brown'), (3,'DEV','100','CAROL','Carol','Clark')");
        h.exec("INSERT INTO um_role (id, `system`, client, role) VALUES (1,'DEV','100','Z_ADMIN'), (2,'DEV','100','Z_PAY'), (3,'DEV','100','Z_VEND')");
        h.exec("INSERT INTO um_user_role (user_id, role_id, `system`, client) VALUES "
                + "(1,1,'DEV','100'), (1,2,'DEV','100'), (1,3,'DEV','100'), (2,2,'DEV','100'), (2,3,'DEV','100'), (3,2,'DEV','100')");
        h.exec("INSERT INTO sod_group (id, `system`, client, name, rule_type) VALUES (1,'DEV','100','Admin','crit_role'), (2,'DEV','100','Finance','sod_role2')");
        // Warning ids: CR1 uses 1 (Display), SR1 uses 2 (Documentation); 0 (None) is for risks
        // that only count as "none".
        h.exec("INSERT INTO sod_warning_types (id, type) VALUES (0,'None'), (1,'Display'), (2,'Documentation')");
        h.exec("INSERT INTO sod_rule (id, `system`, client, name, signature, group_id, rule_type, mitigation, description, risk_level, warning_id) VALUES "
                + "(1,'DEV','100','Admin role','CR1',1,'crit_role','','Holds the admin role','High',1), "
                + "(2,'DEV','100','Pay and vendor','SR1',2,'sod_role2','Monthly review','Pays own vendors','Medium',2)");
        h.exec("INSERT INTO sod_crit_role (rule_id, role_id) VALUES (1,1)");
        // List 1 holds Z_PAY and list 2 Z_VEND: SR1 is broken by holding a role from each list.
        h.exec("INSERT INTO sod_role (rule_id, list, role_id) VALUES (2,1,2), (2,2,3)");
        // The tests run the jobs with taskid=1, which gives them DEV and 100 from these params.
        h.exec("INSERT INTO queue_task (id, type, user, `system`, client, params, attributes) VALUES "
                + "(1, 0, 'test', 'DEV', '100', '{\"system\":\"DEV\",\"client\":\"100\"}', '{\"name\":\"Nightly\"}')");
    }

    /**
     * The legacy table as LegacyComparisonListener makes it, with the rows (user id, risk id,
     * approved) given.
     */
    public static void legacy(Harness h, int[]... rows) throws Exception {
        // The table is always dev_100, whatever the seeded users' system.
        h.exec("CREATE TABLE sod_legacy_dev_100 (id int NOT NULL AUTO_INCREMENT, user_id int NOT NULL, risk_id int NOT NULL, "
                + "approved tinyint NOT NULL, preventive_check_handle varchar(32) DEFAULT NULL, causes MEDIUMTEXT NULL, "
                + "created timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP, updated timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP, "
                + "PRIMARY KEY (id)) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
        // Each row needs three values (user id, risk id, approved); ids are given in row order,
        // starting at 1.
        for (int[] row : rows) {
            h.exec("INSERT INTO sod_legacy_dev_100 (user_id, risk_id, approved) VALUES (?, ?, ?)", row[0], row[1], row[2]);
        }
    }
}
