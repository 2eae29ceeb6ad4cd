/*
 * Records for today how many non-deleted single ('S') roles of a system/client are mapped to each
 * license category, one row per category in um_dash_roles_per_license_category. The inner join
 * means categories with no matching roles produce no row. INSERT IGNORE keeps any row already
 * present for the same key, so a second run on the same day leaves it unchanged.
 */
package um.dashboard;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class Dashboard_7 {

    static void go(String system, String client) {
        Log.log("Starting SUBDASH 7.");
        Log.log("Mapping roles per license //Composite roles are excluded on purpose (DWP) as they cannot be mapped");
        PreparedStatement ps = DB.prepareStatement(
                        "INSERT IGNORE INTO um_dash_roles_per_license_category " +
                        "\t(date, `system`, client, category_id, category, count_roles) " +
                        "SELECT CURDATE() AS date, l.system, l.client, l.id category_id, category, count(role) AS count_roles " +
                        "FROM license_category AS l " +
                        "\tJOIN um_role AS lr ON lr.license_category_id = l.id AND lr.system = ? AND lr.client = ? AND lr.um_delete = 0 AND lr.type = 'S' " +
                        "WHERE l.system = ? AND l.client = ? " +
                        "GROUP BY l.system, l.client, l.id;"
        );
        // Parameters 1-2 filter the roles in the join and 3-4 the categories; a failure is logged
        // and swallowed.
        try (ps) {
            ps.setString(1, system);
            ps.setString(2, client);
            ps.setString(3, system);
            ps.setString(4, client);
            ps.execute();
        } catch (SQLException e) {
            Log.log("Dashboard 7 failed.");
            Log.logException(e);
        }
        Log.log("Mapping roles per license (SUBDASH 7) DONE.\n");
    }

}
