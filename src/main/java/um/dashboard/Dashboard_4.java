package um.dashboard;

import cn.DB;
import cn.Log;

class Dashboard_4 {

    /**
     * For each live role with violations in the AC role analysis table
     * sod_role_violation_count_<system>_<client>, counts the live users assigned to it. Without
     * that table (no role analysis run yet) nothing is written.
     */
    static void go(String system, String client) {
        Log.log("Starting SUBDASH 4 (high risk users by role).");
        // The table name is built from the lower-cased system and client.
        String violationTable = "sod_role_violation_count_" + system.toLowerCase() + "_" + client.toLowerCase();
        if (!DB.isTable(violationTable)) {
            Log.log(violationTable + " does not exist. No high risk users by role for " + system + " / " + client + ".\n");
            return;
        }
        // The analysis table stores role names in utf8mb4_unicode_ci, so the name comparison is
        // made in that collation.
        DB.updateWithParams(
                        "INSERT IGNORE INTO um_dash_high_risk_users_by_role " +
                        "\t(date, `system`, client, role_id, role, count_users) " +
                        "SELECT CURDATE() AS date, r.system, r.client, r.id, r.role, COUNT(DISTINCT u.id) AS count_users " +
                        "FROM um_role AS r " +
                        "\tLEFT JOIN um_user_role AS ur ON ur.role_id = r.id AND ur.um_delete = 0 " +
                        "\tLEFT JOIN um_user AS u ON u.id = ur.user_id AND u.um_delete = 0 " +
                        "WHERE r.system = ? AND r.client = ? AND r.um_delete = 0 AND r.role COLLATE utf8mb4_unicode_ci IN " +
                        "\t(SELECT role FROM `" + violationTable.replace("`", "``") + "` WHERE violation_count > 0) " +
                        "GROUP BY r.id;",
                        system, client
        );
        Log.log("High risk users by role (SUBDASH 4) DONE.\n");
    }

}
