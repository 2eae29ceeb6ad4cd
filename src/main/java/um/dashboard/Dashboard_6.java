package um.dashboard;

import cn.DB;
import cn.Log;

class Dashboard_6 {

    /**
     * Counts the inactive users: live users whose last usage in Trace's
     * um_dash_inactive_users_<system>_<client> lies before the 12 month window of Dashboard_1.
     * Users without any usage are dormant (Dashboard_2), not inactive.
     */
    static void go(String system, String client) {
        Log.log("Starting SUBDASH 6 (inactive users before " + Dashboard_1.getStartDate() + ").");
        String inActiveUsersTable = Trace.getInActiveUsersTable(system, client);
        // A NULL last_active_date fails "<", so dormant users are never counted. A last usage on
        // the start date itself is not inactive. The date is bound as its yyyy-mm-dd text.
        DB.updateWithParams(
                        "INSERT IGNORE INTO um_dash_inactive_users_history " +
                        "\t(`system`, client, date, count_inactive_users) " +
                        "SELECT ?, ?, CURDATE(), COUNT(*) FROM " + inActiveUsersTable + " " +
                        "WHERE um_delete = 0 AND last_active_date < ?;",
                        system, client, Dashboard_1.getStartDate().toString()
        );
        Log.log("Inactive users (SUBDASH 6) DONE.\n");
    }

}
