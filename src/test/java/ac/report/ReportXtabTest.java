package ac.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import ac.dashboard.AcSeed;
import testsupport.Harness;

/**
 * The user risk matrix lists the legacy violations as users against risks, grouped by risk group,
 * in the active language.
 */
class ReportXtabTest {

    @Test
    void matrixHoldsUsersAgainstRisks() throws Exception {
        Harness h = new Harness("reportxtab");
        AcSeed.seed(h);
        // ALICE violates CR1 and SR1 (approved), BOB violates SR1.
        AcSeed.legacy(h, new int[] {1, 1, 0}, new int[] {1, 2, 1}, new int[] {2, 2, 0});

        assertEquals(0, h.run("ac.report.ReportXtab", "system=DEV", "client=100"), h.log("ReportXtab.log"));

        List<List<String>> matrix = Harness.sheets(Files.newInputStream(h.reports.resolve("AC_User_Risk_Matrix_DEV_100_en.xlsx"))).get("Compliance Matrix");
        assertEquals(List.of("", "", "Admin", "Finance"), matrix.get(0));
        assertEquals(List.of("User", "Total", "CR1 Admin role", "SR1 Pay and vendor"), matrix.get(1));
        // Totals: 3 violations in all, 1 of CR1 and 2 of SR1.
        assertEquals(List.of("Total", "3", "1", "2"), matrix.get(2));
        // X marks a violation and A an approved one; the row at index 3 is not checked.
        assertEquals(List.of("ALICE, Alice Adams", "2", "X", "A"), matrix.get(4));
        assertEquals(List.of("BOB, Bob Brown", "1", "", "X"), matrix.get(5));
        // Six rows: two header rows, the totals, the unchecked row and one row per user.
        assertEquals(6, matrix.size());
    }
}
