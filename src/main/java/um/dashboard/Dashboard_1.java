/*
 * Rebuilds a work table of the tcodes assigned to a system/client's roles, fills in when each was
 * last used, and then writes one dated row of allocated-versus-unused counts to
 * um_dash_unused_tcodes_history. main reads system and client from the arguments and calls go,
 * which sets the shared static table names and must do so before the two build steps run in order.
 * The history step counts rows in the work table, so it depends on the build step finishing first.
 * The usage window of twelve months ending today is loaded lazily from the database and also read
 * by Dashboard_B.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class Dashboard_1 {

    /**
     * Cached window bounds; both stay null until loadDates succeeds, and both are reloaded if
     * either is still missing.
     */
    private static Date startDate;
    private static Date endDate;
    
    /**
     * Holds an already backtick-quoted identifier so it can be concatenated straight into SQL;
     * usageTable stays unquoted because it is passed as a bound value.
     */
    private static String unusedTcodesTable;
    private static String usageTable;

    /**
     * The trailing space lets the caller append key=value arguments directly after the class name.
     */
    static String getExecutionString(){ 
        return Config.getJavaStandardIncludes() + " um/dashboard/Dashboard_1 ";
    }
    
    public static void main(String[] args) {
        Arguments myArgs = Arguments.handle(args); // system and client values are in args, get them here

        String system = myArgs.get("system");
        String client = myArgs.get("client");
        Log.log("Dashboard_1 starting for " + system + " / " + client);
        go(system, client);
        Log.log("Dashboard_1 ending for " + system + " / " + client);
        DB.close();
        Log.close();
    }

    /**
     * Start date of the usage period, loaded on first use.
     */
    static Date getStartDate() {
        // If the date query fails or returns no row, null is returned and the next call tries the
        // query again.
        if (startDate == null || endDate == null) { loadDates(); }
        return startDate;
    }

    static Date getEndDate() {
        if (startDate == null || endDate == null) { loadDates(); }
        return endDate;
    }

    private static void go(String system, String client) {

        Log.log("build unused tcodes and history (SUBTYPE_DASH_1) done.");
        // For system "PRD" and client "100" this yields `um_dash_unused_tcodes_prd_100`, a name
        // that goes to the table only this system/client uses.
        unusedTcodesTable = quoteIdentifier("um_dash_unused_tcodes_" + system.toLowerCase() + "_" + client.toLowerCase()); //work table um_dash_unused_tcodes_%system%_%client%
        usageTable = "um_usage_" + system.toLowerCase() + "_" + client.toLowerCase();

        Log.log("build unused tcodes (SUBTYPE_DASH_1) from " + getStartDate() + " to " + getEndDate() + ".");
        buildUnusedTcodes(system, client); // Start build um_dash_unused_tcodes table

        Log.log("build unused tcodes history (SUBTYPE_DASH_1) from " + getStartDate() + " to " + getEndDate() + ".");
        buildUnusedTcodesHistory(system, client); // Start build um_dash_unused_tcodes_history table

        Log.log("build unused tcodes and history (SUBTYPE_DASH_1) done.\n");
    }

    private static String quoteIdentifier(String name) {
        // Doubling any backtick keeps the name inside one identifier, so a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Binds params positionally from index 1; try-with-resources closes the statement, and an
     * SQLException is only logged, so later steps still run.
     */
    private static void executeUpdate(String sql, Object... params) {
        PreparedStatement ps = DB.prepareStatement(sql);
        try (ps) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        } catch (SQLException e) {
            Log.log("FAILED Dashboard_1 executing " + sql);
            Log.logException(e);
        }
    }

    private static void loadDates() { // Get dates needed to perform other methods
        // CURDATE is the database server's date, and start is exactly twelve months before end.
        ResultSet rs = DB.getData("SELECT CURDATE() end, DATE_SUB(CURDATE(), INTERVAL 12 MONTH) start");
        try {
            if (rs.next()) {
                startDate = rs.getDate("start");
                endDate = rs.getDate("end");
            }
            rs.close();    
        } catch (SQLException e) {
            Log.log("FAILED Dashboard_1 getting start date and end date");
            Log.logException(e);
        }
    }

    /**
     * This method is to create a list of all transaction codes that have been allocated but never used,
     * as well as areas to track when was the last time a tcode has been used
     * @param system
     * @param client
     */
    private static void buildUnusedTcodes(String system, String client) {

        Log.log("Build Unused Tcodes for " + system + " / " + client + " begin.");
        Log.log("Dropping " + unusedTcodesTable);
        // Dropping first lets the CREATE below succeed on every run, so the table is rebuilt from
        // scratch each time.
        DB.update("DROP TABLE IF EXISTS " + unusedTcodesTable + ";");

        Log.log("Creating " + unusedTcodesTable + " with assigned tcodes.");
                // DISTINCT keeps the tcode_id primary key unique, and because the SELECT supplies
                // no last_used_date, every row starts with the zero default date; deleted
                // role-tcode rows (um_delete other than 0 or NULL) are excluded.
                executeUpdate(
                "CREATE TABLE " + unusedTcodesTable + " ( " +
                "\t`tcode_id` int(11) NOT NULL, " +
                "\t`last_used_date` date NOT NULL DEFAULT '0000-00-00', " +
                "\tPRIMARY KEY (`tcode_id`) " +
                ")" +
                "SELECT DISTINCT(tcode_id) AS tcode_id FROM um_role_tcode WHERE `system` = ? AND `client` = ? AND (um_delete = 0 OR um_delete IS NULL);",
                system, client);

        // Time the procedure call.
        long startTime = System.nanoTime();

        Log.log("Get Tcode Last Used Dates.");
        // Receives the usage table name as a value together with lower-cased system and client,
        // the same suffix form used to build both table names.
        executeUpdate("call um_update_unused_tcodes(?, ?, ?);", usageTable, system.toLowerCase(), client.toLowerCase());

        long endTime = System.nanoTime();
        // Elapsed time covers only the procedure call, measured with the monotonic
        // System.nanoTime.
        Log.log("Build Unused Tcodes took " + (endTime - startTime) + " NanoSec");
        Log.log("Build Unused Tcodes for " + system + " / " + client + " complete.\n");
    }

    private static void buildUnusedTcodesHistory(String system, String client) {
        Log.log("Building um_dash_unused_tcodes_history for " + system + " / " + client);

        Log.log("Calculate and update unused Tcodes.");
        // Unused means last used more than twelve months ago; rows that still hold the zero
        // default date also fall below the cutoff and are counted.
        int count_unused_tcodes = DB.getOneInt(
                "SELECT COUNT(tcode_id) AS count_unused_tcodes FROM " + unusedTcodesTable + " WHERE last_used_date < DATE_SUB(CURDATE(), INTERVAL 12 MONTH);");
        Log.log("Found " + count_unused_tcodes + " unused tcodes found in " + unusedTcodesTable);

        int count_allocated_tcodes = DB.getOneInt(
                "SELECT COUNT(tcode_id) AS count_allocated_tcodes FROM " + unusedTcodesTable);
        Log.log("Found " + count_allocated_tcodes + " allocated tcodes found in " + unusedTcodesTable);

        // When the insert hits an existing key, the counts are replaced with the new values
        // through the myData row alias instead of failing.
        executeUpdate("INSERT INTO um_dash_unused_tcodes_history " + 
                "\t\t(`system`, client, date, count_allocated_tcodes, count_unused_tcodes) VALUES " +
                "(?, ?, CURDATE(), ?, ?) AS myData " +
                "ON DUPLICATE KEY UPDATE " +
                "\t`count_allocated_tcodes` = myData.count_allocated_tcodes, " +
                "`count_unused_tcodes` = myData.count_unused_tcodes;",
                system, client, count_allocated_tcodes, count_unused_tcodes);

        Log.log("Updated um_dash_unused_tcodes_history for " + system + " / " + client + " with " + count_allocated_tcodes + " allocated and " + count_unused_tcodes + " unused.\n");
    }

}
