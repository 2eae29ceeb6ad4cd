package ac.dashboard.legacyanalysis;

import ac.risk.Risk;

import cn.DB;
import cn.Log;

/**
 * Configuration for ac.dashboard.legacyanalysis.ListenerApprovedMitigated results:
 * Approved mitigated: y
 * Approved non-mitigated: p
 * non-approved mitigated: b
 * non-approved non-mitigated: t
 *
 * Types of entities here:
 * y, p, b, t
 *
 * Database columns:
 *          |                  Mitigated                  |                  Non-Mitigated                  |
 * Approved |  SUM of y entities                          |  SUM of p entities                              |
 * -----------------------------------------------------------------------------------------------------------
 *    Non-  |  SUM of b entities                          |  SUM of t entities                              |
 * Approved |                                             |                                                 |
 */
class CountApprovedMitigated {
    // numbers of the risk cases...
    private int ALL                     = 0;
    private int approved_mitigated       = 0;
    private int approved_non_mitigated   = 0;
    private int non_approved_mitigated   = 0;
    private int non_approved_non_mitigated = 0;
    private int CONTROL_CHECK            = 0;

    /**
     * Based on the variables approved and mitigated it increments the correct
     * counters which will be saved to database.
     *
     * @param risk
     * @param approved
     */
    public void count(Risk risk, boolean approved) {
        // Counts every call, so ALL equals the four counters plus CONTROL_CHECK.
        ALL++;

        // A mitigation string of length 0 or 1 counts as not mitigated. For example, "M1" counts
        // as mitigated and "X" does not. getMitigation() must not return null.
        boolean mitigated = risk.getMitigation().length() > 1;

        // check entry on table.

        if (approved && mitigated) {
            approved_mitigated++;
        } // approved user and mitigated
        else if (approved && !mitigated) {
            approved_non_mitigated++;
        } // approved user and non-mitigated
        else if (!approved && mitigated) {
            non_approved_mitigated++;
        } // non-approved user and mitigated
        else if (!approved && !mitigated) {
            non_approved_non_mitigated++;
        } // non-approved user and non-mitigated
        else {
            // The four branches above cover every combination of the two booleans, so this counter
            // stays 0. It is only logged, never stored.
            CONTROL_CHECK++;
        } // this case should never occurr.

    }

    /**
     * Writes the current totals as one row for today. A rerun on the same day overwrites that row
     * through ON DUPLICATE KEY. The counters are never reset here, so counting more and saving
     * again stores the cumulative totals.
     */
    public void saveData(String system, String client) {
        // --- time to save it to the database.
        Log.log( "ac.dashboard.legacyanalysis.ListenerApprovedMitigated results:" +
                "\nApproved_mitigated:\t\t\t" + approved_mitigated +
                ",\nApproved_non_mitigated:\t\t" + approved_non_mitigated +
                ",\nNon_approved_mitigated:\t\t" + non_approved_mitigated +
                ",\nNon_approved_non_mitigated:\t" + non_approved_non_mitigated +
                ",\nNon categorized:\t\t\t\t" + CONTROL_CHECK +
                ",\nTotal:\t\t\t\t\t\t" + ALL );

        //noinspection StringBufferReplaceableByString
        String sql = "INSERT INTO sod_dashboard_approved_mitigated " +
                "\t(date, `system`, client, " +
                "\tapproved_mitigated , " +
                "\tapproved_non_mitigated, " +
                "\tnon_approved_mitigated, " +
                "\tnon_approved_non_mitigated) VALUES " +
                "(date(NOW()), '" + system + "', '" + client + "', " +
                "\t" + approved_mitigated + "," +
                "\t" + approved_non_mitigated + "," +
                "\t" + non_approved_mitigated + "," +
                "\t" + non_approved_non_mitigated +
                ") " +
                "ON DUPLICATE KEY UPDATE " +
                "\tapproved_mitigated\t\t\t= " + approved_mitigated + "," +
                "\tapproved_non_mitigated\t\t= " + approved_non_mitigated + "," +
                "\tnon_approved_mitigated\t\t= " + non_approved_mitigated + "," +
                "\tnon_approved_non_mitigated\t= " + non_approved_non_mitigated + " ;";


        DB.update(sql);
    }
}
