package um.dashboard;

import cn.DB;
import cn.Log;

class Dashboard_2 {

    /**
     * Counts the dormant users: live users without any usage, i.e. with no last active date in
     * Trace's um_dash_inactive_users_<system>_<client>. INSERT IGNORE keeps the first result of
     * the day.
     */
    static void go(String system, String client) {
        Log.log("Starting SUBDASH 2 (dormant users).");
        String inActiveUsersTable = Trace.getInActiveUsersTable(system, client);
        // COUNT(*) always returns one row, so a count of 0 is stored too. Only a NULL date counts;
        // users with any usage are not dormant here.
        DB.updateWithParams(
                        "INSERT IGNORE INTO um_dash_dormant_users_history " +
                        "\t(`system`, client, date, count_dormant_users) " +
                        "SELECT ?, ?, CURDATE(), COUNT(*) FROM " + inActiveUsersTable + " " +
                        "WHERE um_delete = 0 AND last_active_date IS NULL;",
                        system, client
        );
        Log.log("Dormant users (SUBDASH 2) DONE.\n");
    }

}
