package um.dashboard;

import cn.DB;
import cn.Log;

class Dashboard_SapStar {

    /**
     * Stores each live user's SAP Star license step, read by um.report.SapStar: the lowest
     * positive star_category_step over the user's live roles, 0 (unassigned) where there is none.
     * A rerun replaces the step.
     */
    static void go(String system, String client) {
        Log.log("Starting SAP Star license steps for " + system + " / " + client + ".");
        // The step > 0 test sits in the join, so roles with no positive step give NULL, which MIN
        // ignores. Users without such a role get 0. Example: live roles with steps 0, 3 and 2 give
        // step 2.
        DB.updateWithParams(
                        "INSERT INTO um_dash_star_user (user_id, step) " +
                        "SELECT u.id, IFNULL(MIN(r.star_category_step), 0) AS step " +
                        "FROM um_user AS u " +
                        "\tLEFT JOIN um_user_role AS ur ON ur.user_id = u.id AND ur.um_delete = 0 " +
                        "\tLEFT JOIN um_role AS r ON r.id = ur.role_id AND r.um_delete = 0 AND r.star_category_step > 0 " +
                        "WHERE u.system = ? AND u.client = ? AND u.um_delete = 0 " +
                        "GROUP BY u.id " +
                        "ON DUPLICATE KEY UPDATE step = VALUES(step);",
                        system, client
        );
        Log.log("SAP Star license steps DONE.\n");
    }

}
