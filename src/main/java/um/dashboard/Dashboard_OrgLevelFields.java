package um.dashboard;

import cn.DB;
import cn.Log;

class Dashboard_OrgLevelFields {

    /**
     * Registers in sod_analysis_varbl each authorization field whose live role values hold an
     * organizational level variable ($...). INSERT IGNORE keeps the rows already there, since
     * their include_empty and analysis flags are user settings.
     */
    static void go(String system, String client) {
        Log.log("Starting org level fields for " + system + " / " + client + ".");
        // system and client are bound twice, once for each JOIN. Only low values starting with '$'
        // count, and DISTINCT registers each field once.
        DB.updateWithParams(
                        "INSERT IGNORE INTO sod_analysis_varbl " +
                        "\t(`system`, client, field_id) " +
                        "SELECT DISTINCT f.system, f.client, f.id " +
                        "FROM um_role_auth AS ra " +
                        "\tJOIN um_role AS r ON r.id = ra.role_id AND r.system = ? AND r.client = ? AND r.um_delete = 0 " +
                        "\tJOIN sod_auth_field AS f ON f.field = ra.field AND f.system = ? AND f.client = ? " +
                        "WHERE ra.um_delete = 0 AND ra.low LIKE '$%';",
                        system, client, system, client
        );
        Log.log("Org level fields DONE.\n");
    }

}
