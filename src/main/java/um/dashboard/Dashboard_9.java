package um.dashboard;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class Dashboard_9 {

    /**
     * For each user type (um_user.type), counts the distinct live roles assigned to live users of
     * that type.
     */
    static void go(String system, String client) {
        Log.log("Starting SUBDASH 9 (roles by user identity).");
        PreparedStatement ps = DB.prepareStatement(
                        "INSERT IGNORE INTO um_dash_roles_by_user_type " +
                        "\t(date, `system`, client, user_type, count_roles) " +
                        "SELECT CURDATE() AS date, u.system, u.client, IFNULL(u.type, '') AS user_type, COUNT(DISTINCT r.id) AS count_roles " +
                        "FROM um_user AS u " +
                        "\tJOIN um_user_role AS ur ON ur.user_id = u.id AND ur.um_delete = 0 " +
                        "\tJOIN um_role AS r ON r.id = ur.role_id AND r.um_delete = 0 " +
                        "WHERE u.system = ? AND u.client = ? AND u.um_delete = 0 " +
                        "GROUP BY u.system, u.client, IFNULL(u.type, '');"
        );
        try {
            ps.setString(1, system);
            ps.setString(2, client);
            ps.execute();
            ps.close();
        } catch (SQLException e) {
            Log.log("Dashboard 9 failed.");
            Log.logException(e);
        }
        Log.log("Roles by user identity (SUBDASH 9) DONE.\n");
    }

}
