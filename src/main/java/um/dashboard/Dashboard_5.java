package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import um.Usage;

/**
 * Dashboard_5 keeps track of the history of roles built and history of used
 * roles after the end of each day. If something goes wrong, or if the
 * dashboard_5 is canceled for any reason, the results will not be displayed
 * covering the time the process was not involved.
 */
class Dashboard_5 {

    static String getExecutionString(){ 
        return Config.getJavaStandardIncludes() + " um/dashboard/Dashboard_5 ";
    }

    public static void main(String[] args) {
        Arguments myArgs = Arguments.handle(args); // system and client values are in args, get them here

        String system = myArgs.get("system");
        String client = myArgs.get("client");
        Log.log("Dashboard_5 starting for " + system + " / " + client);
        go(system, client);
        Log.log("Dashboard_5 ending for " + system + " / " + client);
        DB.close();
        Log.close();
    }

    /**
     * Build the used roles history and role assignment history for yesterday.
     * @param system
     * @param client
     */
    private static void go(String system, String client) {

        Log.log("build role assignment history (SUBTYPE_DASH_5).");
        // All history rows are stamped with yesterday, using the database date.
        Date date = DB.getDate("SELECT DATE_SUB(CURDATE(), INTERVAL 1 DAY) date;");
        Log.log("build used roles history (SUBTYPE_DASH_5) for " + date);
        buildUsedRolesHistory(system, client, date);
        Log.log("build role assignment history (SUBTYPE_DASH_5) for " + date);
        buildRoleAssignmentHistory(system, client, date);

        Log.log("build role assignment history (SUBTYPE_DASH_5) DONE.\n");
    }

    private static void executeUpdate(String sql, Object... params) {
        PreparedStatement ps = DB.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
            ps.close();
        } catch (SQLException e) {
            Log.log("FAILED Dashboard_5 executing " + sql);
            Log.logException(e);
        }
    }

    private static void buildUsedRolesHistory(String system, String client, Date date) {

        String syscli = " `system` = ? AND `client` = ? ";
        Log.log("Inserting into um_dash_used_roles_history ");
        // INSERT IGNORE creates a row only once per key, with used_roles set to 0 as a
        // placeholder. The UPDATE below fills in the real value, so a rerun refreshes it.
        executeUpdate(
                "INSERT IGNORE INTO um_dash_used_roles_history " +
                "SELECT `system`, client, DATE_SUB(CURDATE(), INTERVAL 1 DAY) date, ( " +
                        "\tSELECT count(DISTINCT role_id) " +
                        "\tFROM um_user_role " +
                        "\tWHERE um_delete = 0 AND " + syscli + ")  allocated_roles, 0 used_roles FROM um_info AS u " +
                "WHERE timestamp < curdate() AND " + syscli + "GROUP BY `system`, client;",
                system, client, system, client);
        Log.log("Inserting into um_dash_used_roles_history DONE");

        // A null end date is passed, and its meaning is decided inside Usage.
        Usage usage = Usage.getInstance( system, client, date, null);
        // Counts each role at most once, no matter how many users used it.
        int usedRolesCount = Algorithm.getUsedRolesCount(system, client, usage);
        Log.log("usedRoles(" + system + " / " + client + ", " + date + ") = " + usedRolesCount);

        // Fill used_roles each row by date, system, and client.
        executeUpdate("UPDATE um_dash_used_roles_history SET used_roles = ? WHERE date = ? AND " + syscli,
                usedRolesCount, date, system, client);
    }

    private static void buildRoleAssignmentHistory(String system, String client, Date date) {

        // First insert a new row if it doesn't exist for system, client and date
        String syscli = " `system` = ? AND `client` = ? ";
        Log.log("INSERT IGNORE INTO um_dash_role_assignment_history ");
        // Counts every live assignment row, not distinct roles, so it matches role_usages, which
        // counts user-role pairs.
        executeUpdate("INSERT IGNORE INTO um_dash_role_assignment_history " +
                "SELECT `system`, `client`, DATE_SUB(CURDATE(), INTERVAL 1 DAY) date, (" +
                "\tSELECT count(*) " +
                "\tFROM um_user_role AS ur " +
                "\tWHERE um_delete = 0 AND " + syscli + ")  role_assignments, 0 role_usages FROM um_info AS i " +
                "WHERE timestamp < curdate() AND " + syscli + "GROUP BY `system`, client;",
                system, client, system, client);
        Log.log("INSERT IGNORE INTO um_dash_role_assignment_history DONE");

        // Next mark role_usages, each row by date, system, and client
        Usage usage = Usage.getInstance( system, client, date, null);
        int roleUsageCount = Algorithm.getRoleUsageCount(system, client, usage);
        Log.log("roleUsage (" + system + " / " + client + ", " + date + ") = " + roleUsageCount);

        // This must run after the insert above, because the UPDATE touches only an existing row
        // for that date.
        executeUpdate("UPDATE um_dash_role_assignment_history SET role_usages = ? WHERE date = ? AND " + syscli + ";",
                roleUsageCount, date, system, client);
    }
}
