/*
 * Deletes sod_approved_user approvals for a system and client whose user and risk no longer match
 * any row of that pair's legacy violation table. It finds them with one left-join query and
 * deletes each through a delete statement prepared once at class load.
 */
package ac.dashboard.legacyanalysis;

import ac.dashboard.ViolationLegacy;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

class AnalyzeUserLegacy {

    /**
     * Set on each removeUnusedApprovals call to the legacy table for the current system and
     * client, and shared across calls.
     */
    static String legacyTable;
    private static final PreparedStatement PS_deleteUnusedApprovals;

    static {
        String sqlDeleteUnusedApprovals = "DELETE FROM sod_approved_user WHERE sod_approved_user.system = ? AND sod_approved_user.client = ? AND sod_approved_user.username = ? AND sod_approved_user.risk_id = ? ;";
        // Prepared once in the static initializer and reused for every call and every row, so it
        // is class-wide shared state.
        PS_deleteUnusedApprovals = DB.prepareStatement(sqlDeleteUnusedApprovals);
    }

    public static void removeUnusedApprovals(String system, String client) {

        legacyTable = ViolationLegacy.getLegacyTableName(system, client);
        String sql;
        Log.log("Remove approvals that are no longer used in the table: "+ legacyTable);
        // get a recordset that contains all approvals that do not match any legacy rule.
        try {
            // The left join on user_id and risk_id leaves the legacy columns NULL when no legacy
            // row matches. The id IS NULL filter therefore keeps just the approvals with nothing
            // left to approve. Users are matched by name within the same system and client.
            sql = "SELECT sod_approved_user.* FROM sod_approved_user JOIN um_user ON um_user.user = sod_approved_user.username "
                    + "LEFT JOIN " + legacyTable + " ON " + legacyTable + ".user_id = um_user.id AND "
                    + legacyTable + ".risk_id = sod_approved_user.risk_id WHERE sod_approved_user.system = '" + system + "' AND sod_approved_user.client = '" + client + "' "
                    + "AND um_user.system = '" + system + "' AND um_user.client = '" + client + "' "
                    + "AND " + legacyTable + ".id IS NULL;";

            ResultSet rs = DB.getData(sql);

            Log.log("Found " + rs.getMetaData().getColumnCount() + " approvals that are no longer used.");
            // check for all records to delete them.
            while (rs.next()) {

                Log.log("Legacy Analyzer removing approval: risk id: " + rs.getInt("risk_id") + " for " + rs.getString("username") + " on " + system + " / " + client);

                // delete all unused approvals from the backend.
                try {
                    // A failed delete is caught per row, so the loop goes on with the next
                    // approval.
                    PS_deleteUnusedApprovals.setString(1, system);
                    PS_deleteUnusedApprovals.setString(2, client);
                    PS_deleteUnusedApprovals.setString(3, rs.getString("username"));
                    PS_deleteUnusedApprovals.setInt(4, rs.getInt("risk_id"));
                    PS_deleteUnusedApprovals.executeUpdate();
                } catch (Exception e) {
                    Log.log("removeUnusedApprovals Deletion of unused approvals failed");
                    Log.logException(e);
                }

            }
            rs.close();
        } catch (Exception e) {
            Log.log("removeUnusedApprovals Querry for unused approvals failed");
            Log.logException(e);
        }
        Log.log("Remove approvals done.");
    }

}
