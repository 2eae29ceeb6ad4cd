/*
 * Adds a composite role and a critical risk with warning 0 to the shared seed, then runs
 * ac.dashboard.reportrole.RoleAnalysis once for task 1. It compares the per-role violation counts,
 * the day's role and group counts, and checks that the report file exists. join flattens rows the
 * same way as in the other dashboard tests.
 */
package ac.dashboard.reportrole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import ac.dashboard.AcSeed;
import testsupport.Harness;

/**
 * The nightly role analysis counts the violations of each role into the dashboard tables and
 * writes the role compliance report.
 */
class RoleAnalysisTest {

    @Test
    void countsFollowTheRolesViolations() throws Exception {
        Harness h = new Harness("roleanalysis");
        AcSeed.seed(h);
        // Z_COMP holds Z_PAY and Z_VEND; risk CR0 (warning none) makes Z_PAY critical.
        h.exec("INSERT INTO um_role (id, `system`, client, role, type) VALUES (4, 'DEV', '100', 'Z_COMP', 'C')");
        // Z_COMP (4) bundles Z_PAY (2) and Z_VEND (3), so it holds SR1's pair on its own and
        // reaches CR0 through Z_PAY.
        h.exec("INSERT INTO um_role_comp (composite, single) VALUES (4, 2), (4, 3)");
        h.exec("INSERT INTO sod_rule (id, `system`, client, name, signature, group_id, rule_type, risk_level, warning_id) VALUES "
                + "(3, 'DEV', '100', 'Payments', 'CR0', 1, 'crit_role', 'Low', 0)");
        h.exec("INSERT INTO sod_crit_role (rule_id, role_id) VALUES (3, 2)");

        assertEquals(0, h.run("ac.dashboard.reportrole.RoleAnalysis", "taskid=1"), h.log("RoleAnalysis.log"));

        // Worked: Z_ADMIN breaks CR1 (warning 1), giving 1 and 0. Z_COMP breaks SR1 and CR0,
        // giving 1 and 1. Z_PAY breaks only CR0, whose warning is 0, giving 0 and 1. Z_VEND breaks
        // nothing alone and has no row.
        assertEquals("Z_ADMIN 1 0|Z_COMP 1 1|Z_PAY 0 1",
                join(h.query("SELECT role, violation_count, none_count FROM sod_role_violation_count_dev_100 ORDER BY role")), h.log("RoleAnalysis.log"));
        // There are 4 roles, and 3 of them are in violation. crit_role counts Z_ADMIN, Z_PAY and
        // Z_COMP; sod_role2 counts only Z_COMP.
        assertEquals("DEV 100 4 3 3 1 0 0", join(h.query("SELECT `system`, client, total_roles_in_system, total_roles_in_violation, "
                + "crit_role, sod_role2, crit_tcode, sod_func FROM sod_dashboard_rolecount WHERE date = CURDATE()")));
        // Rule types with no risks are still expected, with count 0 and group -1.
        assertEquals("crit_role 1 3|crit_tcode 0 -1|sod_func 0 -1|sod_role2 2 1",
                join(h.query("SELECT rule_type, group_id, count FROM sod_dashboard_groupcount_roles WHERE date = CURDATE() ORDER BY rule_type")));
        assertTrue(Files.exists(h.reports.resolve("AC_RoleCompliance_DEV_100_en.xlsx")), h.log("RoleAnalysis.log"));
    }

    /**
     * Same flattening as the other dashboard tests: fields joined by spaces, rows by bars.
     */
    private static String join(List<String[]> rows) {
        StringBuilder sb = new StringBuilder();
        for (String[] row : rows) {
            sb.append(sb.length() > 0 ? "|" : "").append(String.join(" ", row));
        }
        return sb.toString();
    }
}
