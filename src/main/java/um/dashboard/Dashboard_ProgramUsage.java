/*
 * Stores, for one system and client, how many distinct users ran each program inside Dashboard_1's
 * date window. It runs as its own process: main reads the arguments, calls go, then closes DB and
 * Log.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import um.Usage;

class Dashboard_ProgramUsage {

    /**
     * Command prefix for starting main as a separate process. The trailing space lets callers
     * append the arguments.
     */
    static String getExecutionString() {
        return Config.getJavaStandardIncludes() + " um/dashboard/Dashboard_ProgramUsage ";
    }

    public static void main(String[] args) {
        // system and client come from the parsed arguments and are used both to find the usage
        // table and as the stored keys.
        Arguments myArgs = Arguments.handle(args);
        final String system = myArgs.get("system");
        final String client = myArgs.get("client");
        Log.log("Dashboard_ProgramUsage starting for " + system + " / " + client);

        go(system, client);

        Log.log("Dashboard_ProgramUsage ending for " + system + " / " + client);
        // DB and Log are closed only after go has returned.
        DB.close();
        Log.close();
    }

    /**
     * For each program in the usage table within the 12 month window of Dashboard_1, counts the
     * distinct users that ran it.
     */
    private static void go(final String system, final String client) {
        Log.log("Build program usage (SUBTYPE_PROGRAM_USAGE) from " + Dashboard_1.getStartDate() + " to " + Dashboard_1.getEndDate() + ".");
        final String usageTable = Usage.getUsageTable(system, client);
        // With no usage table nothing is inserted, and the start and done log lines still frame
        // the run.
        if (!DB.isTable(usageTable)) {
            Log.log("NO USAGE EXISTS for " + system + " / " + client);
            return;
        }
        // The table name is doubled on backticks so it cannot end the quoted identifier. BETWEEN
        // includes both window dates. Rows with an empty program are left out.
        PreparedStatement ps = DB.prepareStatement(
                        "INSERT IGNORE INTO um_dash_program_usage " +
                        "\t(date, `system`, client, program, count_users) " +
                        "SELECT CURDATE() AS date, ?, ?, program, COUNT(DISTINCT user) AS count_users " +
                        "FROM `" + usageTable.replace("`", "``") + "` " +
                        "WHERE `date` BETWEEN ? AND ? AND program <> '' " +
                        "GROUP BY program;"
        );
        try {
            ps.setString(1, system);
            ps.setString(2, client);
            // Parameters 3 and 4 are the window bounds, after system and client.
            ps.setDate(3, Dashboard_1.getStartDate());
            ps.setDate(4, Dashboard_1.getEndDate());
            ps.execute();
            ps.close();
        } catch (SQLException e) {
            Log.log("FAILED Dashboard_ProgramUsage updating um_dash_program_usage.");
            Log.logException(e);
        }
        Log.log("Build program usage (SUBTYPE_PROGRAM_USAGE) DONE.\n");
    }
}
