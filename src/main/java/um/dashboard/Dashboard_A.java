/*
 * Counts a system/client's non-deleted roles by type and stores them as one dated row in
 * um_dash_roles_by_type. go runs four counting queries through getCount (composite, single,
 * derived singles with a parent, and distinct parents among singles), then inserts the results
 * once.
 */
package um.dashboard;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class Dashboard_A {

    /**
     * sql must have exactly two placeholders, system then client; the result is 0 when the query
     * fails or returns no row.
     */
    private static int getCount(String sql, String system, String client) {
        PreparedStatement ps = DB.prepareStatement(sql);
        int count = 0;
        try {
            ps.setString(1, system);
            ps.setString(2, client);
            ResultSet rs = ps.executeQuery();
            // Because each query groups by system and client, no matching roles means no row at
            // all, and the count stays 0.
            if (rs.next()) { count = rs.getInt(1); }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            Log.log("FAILED Dashboard_A counting roles.");
            Log.logException(e);
        }
        return count;
    }

    /**
     * Build the different role types for that system / client
     *
     * @param system
     * @param client
     */
    static void go(String system, String client) {

        Log.log("DB um_dash_roles_by_type updated with found values (SUBDASH A).");

        final int count_composite = getCount("" +
                        "SELECT COUNT(*) count_composite " +
                        "FROM um_role " +
                        "WHERE um_delete=0 AND type='C' AND `system` = ? AND `client` = ? " +
                        "GROUP BY `system`, `client`;", system, client);

        final int count_single = getCount("" +
                        "SELECT COUNT(*) count_single " +
                        "FROM um_role " +
                        "WHERE um_delete=0 AND type='S' AND `system` = ? AND client = ? " +
                        "GROUP BY `system`, client;", system, client);

        // Derived roles are a subset of single ones: 10 single roles of which 4 have a parent_role
        // give count_single 10 and count_derived 4.
        final int count_derived = getCount("" +
                        "SELECT COUNT(*) count_derived " +
                        "FROM um_role " +
                        "WHERE um_delete=0 AND type='S' AND parent_role IS NOT NULL " +
                        "AND `system` = ? AND `client` = ? " +
                        "GROUP BY `system`, `client`;", system, client);

        // COUNT(DISTINCT) skips NULL parents, so 4 derived roles sharing 2 parents give
        // count_master 2.
        final int count_master = getCount("" +
                        "SELECT COUNT(DISTINCT parent_role) count_master " +
                        "FROM um_role " +
                        "WHERE um_delete=0 AND type='S' " +
                        "AND `system` = ? AND `client` = ? " +
                        "GROUP BY `system`, `client`;", system, client);

        Log.log("update with found values.");

        // INSERT IGNORE keeps an existing row for the same key, so a rerun on the same day does
        // not overwrite it; indexes 5 and 6 follow the column order, master before derived.
        PreparedStatement ps = DB.prepareStatement("" +
                "INSERT IGNORE INTO um_dash_roles_by_type " +
                "\t(`system`, `client`, `date`, count_composite, count_single, count_master, count_derived) VALUES " +
                "\t(?, ?, CURDATE(), ?, ?, ?, ?);");
        try {
            ps.setString(1, system);
            ps.setString(2, client);
            ps.setInt(3, count_composite);
            ps.setInt(4, count_single);
            ps.setInt(5, count_master);
            ps.setInt(6, count_derived);
            ps.execute();
            ps.close();
        } catch (SQLException e) {
            Log.log("FAILED Dashboard_A updating um_dash_roles_by_type.");
            Log.logException(e);
        }

        Log.log("DB um_dash_roles_by_type updated with found values (SUBDASH A) DONE.\n");
    }

}
