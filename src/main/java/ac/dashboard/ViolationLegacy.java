/*
 * Names the per-system legacy violation table and reads or writes its preventive_check_handle
 * column by row id.
 */
package ac.dashboard;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ViolationLegacy {
    
    public static String getLegacyTableName(String system, String client) {
        Log.log("returning sod_legacy_violation_ table for " + system + "_" + client);
        // The name is sod_legacy_ plus the lowercased system and client joined by an underscore,
        // e.g. "PRD" and "100" give sod_legacy_prd_100.
        return "sod_legacy_" + system.toLowerCase() + "_" + client.toLowerCase();
    }

    public static void updateHandle(int legacy_id, String handle, String system, String client) {
        String sql = "UPDATE `" + getLegacyTableName(system, client) + "` SET preventive_check_handle = ? WHERE id = ?;";
        // Try-with-resources closes the statement; a failed update is only logged, so callers
        // cannot tell it did not apply.
        try (PreparedStatement ps = DB.prepareStatement(sql)) {
            ps.setString(1, handle);
            ps.setInt(2, legacy_id);
            ps.executeUpdate();
        } catch (SQLException e) {
            Log.log("ViolationLegacy updateHandle FAILED!");
            Log.logException(e);
        }
    }


    public static String getHandle(int legacy_id, String system, String client)  {
        String sql = "SELECT preventive_check_handle FROM `" + getLegacyTableName(system, client) + "` WHERE id = " + legacy_id + ";";
        return DB.getOne(sql);
    }

}
