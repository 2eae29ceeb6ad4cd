/*
 * Stores one day's count of distinct roles per user type for a system and client.
 */
package um.dashboard;

import cn.DB;
import cn.Log;

class Dashboard_9 {

    /**
     * For each user type (um_user.type), counts the distinct live roles assigned to live users of
     * that type.
     */
    static void go(String system, String client) {
        Log.log("Starting SUBDASH 9 (roles by user identity).");
        // IFNULL puts users with a null type in the same '' group as users with an empty type. The
        // inner joins drop users who have no live role, so a type with only such users gets no row
        // rather than a 0.
        DB.updateWithParams(
                        "INSERT IGNORE INTO um_dash_roles_by_user_type " +
                        "\t(date, `system`, client, user_type, count_roles) " +
                        "SELECT CURDATE() AS date, u.system, u.client, IFNULL(u.type, '') AS user_type, COUNT(DISTINCT r.id) AS count_roles " +
                        "FROM um_user AS u " +
                        "\tJOIN um_user_role AS ur ON ur.user_id = u.id AND ur.um_delete = 0 " +
                        "\tJOIN um_role AS r ON r.id = ur.role_id AND r.um_delete = 0 " +
                        "WHERE u.system = ? AND u.client = ? AND u.um_delete = 0 " +
                        "GROUP BY u.system, u.client, IFNULL(u.type, '');",
                        system, client
        );
        Log.log("Roles by user identity (SUBDASH 9) DONE.\n");
    }

}
