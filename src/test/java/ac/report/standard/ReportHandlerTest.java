/*
 * Builds the RiskData fixture once and runs a detailed and a summary user report over it. Each
 * test picks one risk's rows from both reports and compares them as sorted lines of the chosen
 * columns. Role reports are queued within their own test. The org-level case uses a separate
 * harness with the feature switched on and extra authorizations.
 */
package ac.report.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Harness;

/**
 * The AC risk report (task type 7), started through ReportStarter as the front end does, on the
 * users and roles of {@link RiskData}. One detailed and one summary user report over all risks are
 * made once, with the role columns that user reports leave out asked for; each risk type's test
 * reads its rows from both.
 */
class ReportHandlerTest {
    /**
     * These fields are shared by every test: they are set once before any test runs, so the two
     * user reports are generated a single time and read repeatedly.
     */
    static RiskData data;
    static int detailed;
    static int summary;

    /**
     * report throws an AssertionError when ReportStarter exits non-zero, so a failed run here
     * fails every test in the class.
     */
    @BeforeAll
    static void runUserReports() throws Exception {
        data = new RiskData(new Harness("acreport"));
        detailed = data.report("\"showUserReferenceUser\":\"X\",\"showRoleAssignment\":\"X\"");
        // The summary run adds the summary, showRoleDescription and showRoleSapStar flags to the
        // detailed run's params.
        summary = data.report("\"showUserReferenceUser\":\"X\",\"summary\":\"X\",\"showRoleDescription\":\"X\",\"showRoleSapStar\":\"X\",\"showRoleAssignment\":\"X\"");
    }

    @Test
    void criticalRoleAndNothingForTheCleanUser() throws Exception {
        // Both tasks must end with queue_task status 2.
        assertEquals(2, data.status(detailed));
        assertEquals(2, data.status(summary));
        // rows joins the picked cells with " / ", so the empty Composite cell leaves a trailing
        // separator.
        assertEquals(List.of("CRITUSER / R_ADMIN / "), data.rows(detailed, "CR01", "User", "Role", "Composite"));
        assertEquals(List.of("CRITUSER / R_ADMIN / "), data.rows(summary, "CR01", "User", "Role", "Composite"));
        // CLEANUSER holds only R_DISPLAY (FB03), so neither report may list it under any risk.
        assertFalse(data.rows(detailed).stream().anyMatch(r -> r.get("User").equals("CLEANUSER")));
        assertFalse(data.rows(summary).stream().anyMatch(r -> r.get("User").equals("CLEANUSER")));
    }

    @Test
    void sodRolesThroughACompositeRole() throws Exception {
        // The detailed report gives one line per role reached through C_FINANCE, while the summary
        // joins those roles with " | " on a single line.
        assertEquals(List.of("SODROLEUSER / R_PAY / C_FINANCE", "SODROLEUSER / R_VENDOR / C_FINANCE"),
                data.rows(detailed, "SR01", "User", "Role", "Composite"));
        assertEquals(List.of("SODROLEUSER / R_PAY | R_VENDOR / C_FINANCE"), data.rows(summary, "SR01", "User", "Role", "Composite"));
    }

    @Test
    void criticalTcodeThroughAReferenceUser() throws Exception {
        // The detailed report shows the granting authorization in its own Role details column; the
        // summary folds it into the Tcode/Service cell in parentheses.
        assertEquals(List.of("TCODEUSER / REFUSER / R_USERADMIN / SU01 / S_TCODE (TCD SU01)"),
                data.rows(detailed, "CT01", "User", "Reference user", "Role", "Tcode/Service", "Role details"));
        assertEquals(List.of("TCODEUSER / REFUSER / R_USERADMIN / SU01(S_TCODE (TCD SU01))"),
                data.rows(summary, "CT01", "User", "Reference user", "Role", "Tcode/Service"));
    }

    @Test
    void sodFunctionalities() throws Exception {
        // One line per granting authorization; SODFUNCTWIN's lines are replayed from SODFUNCUSER's.
        assertEquals(List.of(
                "ORGUSER / R_INVOICE / Post invoices / FB60 / F_BKPF_BUK (ACTVT 01)",
                "ORGUSER / R_INVOICE / Post invoices / FB60 / S_TCODE (TCD FB60)",
                "ORGUSER / R_PAYMENT_2000 / Pay vendors / F110 / F_BKPF_BUK (ACTVT 02)",
                "ORGUSER / R_PAYMENT_2000 / Pay vendors / F110 / S_TCODE (TCD F110)",
                "SODFUNCTWIN / R_INVOICE / Post invoices / FB60 / F_BKPF_BUK (ACTVT 01)",
                "SODFUNCTWIN / R_INVOICE / Post invoices / FB60 / S_TCODE (TCD FB60)",
                "SODFUNCTWIN / R_PAYMENT / Pay vendors / F110 / F_BKPF_BUK (ACTVT 02)",
                "SODFUNCTWIN / R_PAYMENT / Pay vendors / F110 / S_TCODE (TCD F110)",
                "SODFUNCUSER / R_INVOICE / Post invoices / FB60 / F_BKPF_BUK (ACTVT 01)",
                "SODFUNCUSER / R_INVOICE / Post invoices / FB60 / S_TCODE (TCD FB60)",
                "SODFUNCUSER / R_PAYMENT / Pay vendors / F110 / F_BKPF_BUK (ACTVT 02)",
                "SODFUNCUSER / R_PAYMENT / Pay vendors / F110 / S_TCODE (TCD F110)"),
                data.rows(detailed, "SF01", "User", "Role", "Functionality", "Tcode/Service", "Activity details"));
        // The summary keeps one line per user, with roles joined by ", " and functionalities by "
        // | ".
        assertEquals(List.of(
                "ORGUSER / R_INVOICE, R_PAYMENT_2000 / Post invoices | Pay vendors",
                "SODFUNCTWIN / R_INVOICE, R_PAYMENT / Post invoices | Pay vendors",
                "SODFUNCUSER / R_INVOICE, R_PAYMENT / Post invoices | Pay vendors"),
                data.rows(summary, "SF01", "User", "Role", "Functionality"));
    }

    @Test
    void roleReportListsTheViolatingRoles() throws Exception {
        // Role reports are made inside this test; both send roleType B.
        int roleDetailed = data.report("\"analysis\":\"roles\",\"roleType\":\"B\"");
        int roleSummary = data.report("\"analysis\":\"roles\",\"roleType\":\"B\",\"summary\":\"X\",\"showRoleDescription\":\"X\"");
        assertEquals(2, data.status(roleDetailed));
        assertEquals(2, data.status(roleSummary));

        assertEquals(List.of("R_ADMIN / "), data.rows(roleDetailed, "CR01", "Role", "Composite"));
        assertEquals(List.of("R_PAY / C_FINANCE", "R_VENDOR / C_FINANCE"), data.rows(roleDetailed, "SR01", "Role", "Composite"));
        assertEquals(List.of("R_USERADMIN / SU01"), data.rows(roleDetailed, "CT01", "Role", "Tcode/Service"));
        // The detailed role lines for a functionality repeat for each granting authorization, so
        // distinct removes the duplicates. C_AP appears here even though no user holds it.
        assertEquals(List.of("R_INVOICE / C_AP / Post invoices", "R_PAYMENT / C_AP / Pay vendors"),
                data.rows(roleDetailed, "SF01", "Role", "Composite", "Functionality").stream().distinct().toList());

        assertEquals(List.of("R_ADMIN / "), data.rows(roleSummary, "CR01", "Role", "Composite"));
        assertEquals(List.of("R_PAY | R_VENDOR / C_FINANCE / C_FINANCE role"), data.rows(roleSummary, "SR01", "Role", "Composite", "Role description"));
        assertEquals(List.of("R_USERADMIN / SU01(S_TCODE (TCD SU01))"), data.rows(roleSummary, "CT01", "Role", "Tcode/Service"));
        assertEquals(List.of("R_INVOICE, R_PAYMENT / C_AP / Post invoices | Pay vendors"),
                data.rows(roleSummary, "SF01", "Role", "Composite", "Functionality"));
        // The detailed count is 1 + 2 + 1 lines for CR01, SR01 and CT01, plus 4 SF01 lines (two
        // roles, each with S_TCODE and F_BKPF_BUK), making 8. The summary has one line per risk,
        // making 4.
        assertEquals(8, data.rows(roleDetailed).size(), "the lines above and no others");
        assertEquals(4, data.rows(roleSummary).size(), "the lines above and no others");
    }

    @Test
    void orgLevelAnalysisKeepsCompanyCodesApart() throws Exception {
        // A fresh harness with the org-level analysis feature switched on, seeded with the same
        // RiskData.
        RiskData org = new RiskData(new Harness("acreport_org", "feature.orglvl_analysis = 1"));
        // ORGUSER posts invoices in company code 1000 and pays in 2000: no violation once BUKRS is monitored.
        // R_PAYMENT also holds a 2000 authorization whose business area $GSBER has no value: it is dropped, its 2000 with it.
        int gsber = org.h.exec("INSERT INTO sod_auth_field (`system`, client, field) VALUES ('DEV', '100', 'GSBER')");
        org.h.exec("INSERT INTO sod_analysis_varbl (`system`, client, field_id, include_empty, analysis) VALUES ('DEV', '100', ?, 0, 0)", gsber);
        org.h.exec("INSERT INTO um_role_auth (role_id, auth, object, field, low) SELECT id, 'T-0001', 'F_BKPF_BUK', f, v FROM um_role, "
                + "(SELECT 'BUKRS' AS f, '2000' AS v UNION SELECT 'GSBER', '$GSBER') AS a WHERE role = 'R_PAYMENT'");
        // org_levels names the BUKRS field by its generated id.
        int task = org.report("\"sod_func\":\"X\",\"org_levels\":[\"" + org.bukrsField + "\"]");
        assertEquals(2, org.status(task));
        // ORGUSER must drop out, leaving the two users whose roles both carry company code 1000.
        assertEquals(List.of("SODFUNCTWIN", "SODFUNCUSER"), org.rows(task, "SF01", "User").stream().distinct().toList(),
                org.h.log("ReportStarter_content.log"));
    }
}
