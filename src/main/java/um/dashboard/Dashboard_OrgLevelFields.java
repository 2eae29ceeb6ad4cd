package um.dashboard;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class Dashboard_OrgLevelFields {

    /**
     * Registers in sod_analysis_varbl each authorization field whose live role values hold an
     * organizational level variable ($...). INSERT IGNORE keeps the rows already there, since
     * their include_empty and analysis flags are user settings.
     */
    static void go(String system, String client) {
        Log.log("Starting org level fields for " + system + " / " + client + ".");
        PreparedStatement ps = DB.prepareStatement(
                        "INSERT IGNORE INTO sod_analysis_varbl " +
                        "\t(`system`, client, field_id) " +
                        "SELECT DISTINCT f.system, f.client, f.id " +
                        "FROM um_role_auth AS ra " +
                        "\tJOIN um_role AS r ON r.id = ra.role_id AND r.system = ? AND r.client = ? AND r.um_delete = 0 " +
                        "\tJOIN sod_auth_field AS f ON f.field = ra.field AND f.system = ? AND f.client = ? " +
                        "WHERE ra.um_delete = 0 AND ra.low LIKE '$%';"
        );
        try {
            ps.setString(1, system);
            ps.setString(2, client);
            ps.setString(3, system);
            ps.setString(4, client);
            ps.execute();
            ps.close();
        } catch (SQLException e) {
            Log.log("Dashboard_OrgLevelFields failed.");
            Log.logException(e);
        }
        Log.log("Org level fields DONE.\n");
    }

}
