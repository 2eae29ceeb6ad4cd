/*
 * Counts risks per warning reaction, using the reaction value as an array index, and writes one
 * count row per reaction for the system and client.
 */
package ac.dashboard.legacyanalysis;

import ac.report.RiskOutputHelper;
import ac.risk.Risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Counts risks per warning reaction type and saves the counts to the dashboard.
 */
class CountReactionWarnings {
    private final int[] warningReactionsCount;

    public CountReactionWarnings() {
        // add all warning reactions
        final int[] wrs = RiskOutputHelper.getWarningReactions();
        // Sized to the number of reactions, so every reaction value must lie in 0 to length - 1;
        // the loop below writes zero at each reaction value and would throw if one fell outside.
        warningReactionsCount = new int[wrs.length];
        for (int wr : wrs) {
            warningReactionsCount[wr] = 0;
        }
    }

    public void count(Risk risk) {
        // risk.warning indexes the array directly, so a value outside the reaction range throws
        // ArrayIndexOutOfBoundsException.
        warningReactionsCount[risk.warning]++;
    }

    public void saveData(String system, String client) {
        // -- saving --
        Log.log("Saving user violation reaction types.");

        try {
            PreparedStatement ps = DB.prepareStatement(
                    "INSERT INTO sod_dashboard_reactioncount (`system`, client, warning_type_id, count) VALUES" +
                            "\t('" + system + "', '" + client + "', ?, ?) ON DUPLICATE KEY UPDATE count = ?; ");

            // Every index gets a row, including reactions with a count of zero; count is bound
            // twice, once for the insert and once for the duplicate-key update.
            for (int warningtypeid = 0; warningtypeid < warningReactionsCount.length; warningtypeid++) {
                int count = warningReactionsCount[warningtypeid];
                ps.setInt(1, warningtypeid);
                ps.setInt(2, count);
                ps.setInt(3, count);
                ps.addBatch();
            }

            ps.executeBatch();
        } catch (SQLException e) {
            Log.log("Saving user violation reaction types FAILED!");
            Log.logException(e);
        }

        Log.log("User violation reaction types saved.\n");
    }
}
