/*
 * Counts risks per rule group separately for four rule types and saves those counts, plus the
 * number of active rules per group, to dashboard tables. count sorts each risk by its type into
 * one of four maps keyed by group id. saveData then writes each map for today after deleting
 * today's earlier rows for that type. saveRiskGrouping does not use the counts and fills
 * sod_dashboard_rulecount from the sod_rule and sod_group tables.
 */
package ac.dashboard.legacyanalysis;

import ac.risk.Risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Count number of risks within rule groups
 */
class CountRiskPerGroup {

    /**
     * Counts sod_func risks per group.
     */
    private final HashMap<Integer, Integer> riskPerGroupSodFunc = new HashMap<>();

    /**
     * Counts sod_role2 risks per group.
     */
    private final HashMap<Integer, Integer> riskPerGroupSodRole = new HashMap<>();

    /**
     * Counts crit_tcode risks per group.
     */
    private final HashMap<Integer, Integer> riskPerGroupCritTcode = new HashMap<>();

    /**
     * Counts crit_role risks per group.
     */
    private final HashMap<Integer, Integer> riskPerGroupCritRole = new HashMap<>();

    public void count(Risk risk) {
        // determine group based on rule type
        switch (risk.type) {
            case "crit_role":

                // adding the number of occurrences of each risk to the hashmap.
                if (riskPerGroupCritRole.containsKey(risk.group_id)) {
                    int newValue = riskPerGroupCritRole.get(risk.group_id) + 1;
                    riskPerGroupCritRole.replace(risk.group_id, newValue);
                } else {
                    riskPerGroupCritRole.put(risk.group_id, 1);
                }
                break;

            case "sod_role2":

                // adding the number of occurrences of each risk to the hashmap.
                if (riskPerGroupSodRole.containsKey(risk.group_id)) {
                    int newValue = riskPerGroupSodRole.get(risk.group_id) + 1;
                    riskPerGroupSodRole.replace(risk.group_id, newValue);
                } else {
                    riskPerGroupSodRole.put(risk.group_id, 1);
                }

                break;

            case "crit_tcode":


                // adding the number of occurrences of each risk to the hashmap.
                if (riskPerGroupCritTcode.containsKey(risk.group_id)) {
                    int newValue = riskPerGroupCritTcode.get(risk.group_id) + 1;
                    riskPerGroupCritTcode.replace(risk.group_id, newValue);
                } else {
                    riskPerGroupCritTcode.put(risk.group_id, 1);
                }
                break;

            case "sod_func":

                // adding the number of occurrences of each risk to the hashmap.
                if (riskPerGroupSodFunc.containsKey(risk.group_id)) {
                    int newValue = riskPerGroupSodFunc.get(risk.group_id) + 1;
                    riskPerGroupSodFunc.replace(risk.group_id, newValue);
                } else {
                    riskPerGroupSodFunc.put(risk.group_id, 1);
                }
                break;

            default:
                //no default
        }
    }

    public void saveData(String system, String client) {
        // saving the counts per rule type
        save(riskPerGroupSodFunc, "sod_func", system, client);
        save(riskPerGroupSodRole, "sod_role2", system, client);
        save(riskPerGroupCritTcode, "crit_tcode", system, client);
        save(riskPerGroupCritRole, "crit_role", system, client);

        Log.log("Saving RiskOccurrenceStats done.");

    }

    /**
     * Clears today's rows for this type, system and client first, so groups from an earlier run
     * today that no longer have counts do not linger. It then batches one insert per group.
     */
    private static void save(HashMap<Integer, Integer> data, String type, String system, String client) {

        // removing old values
        DB.update("DELETE FROM sod_dashboard_groupcount WHERE date=CURDATE() AND rule_type = '" + type + "' AND " +
                " `system` = '" + system + "' AND client = '" + client + "' ;");

        // prepared statement for insertions
        PreparedStatement PS = DB.prepareStatement("INSERT IGNORE INTO sod_dashboard_groupcount " +
                "\t\t(date, `system`, client, rule_type, group_id, count) VALUES " +
                "(CURDATE(), ?, ?, ?, ?, ?) AS myData ON DUPLICATE KEY UPDATE count = myData.count;");

        // preparing all values
        if (data.size() > 0) {
            for (Map.Entry<Integer, Integer> riskPerGroup : data.entrySet()) {

                int group_id = riskPerGroup.getKey();
                int count = riskPerGroup.getValue();

                try {
                    PS.setString(1, system);
                    PS.setString(2, client);
                    PS.setString(3, type);
                    PS.setInt(4, group_id);
                    PS.setInt(5, count);
                    PS.addBatch();
                } catch (SQLException e) {
                    Log.log("Setting RiskOccurrenceStats failed for " + type);
                    Log.logException(e);
                }
            }
        } else {
            // the database is expecting values, but there are no values, so we should record a -1
            try {
                // With no risks of this type, a single row with group 0 and count -1 is written,
                // so today still has an entry for the type.
                PS.setString(1, system);
                PS.setString(2, client);
                PS.setString(3, type);
                PS.setInt(4, 0);
                PS.setInt(5, -1);
                PS.addBatch();
            } catch (SQLException e) {
                Log.log("Setting RiskOccurrenceStats failed for " + type);
                Log.logException(e);
            }
        }

        // saving data to db
        try (PS) {
            // try (PS) closes the statement after the batch runs; a batch failure is logged, not
            // rethrown.
            PS.executeBatch();
        } catch (SQLException e) {
            Log.log("RiskOccurrenceStats executing batch failed for " + type);
            Log.logException(e);
        }
    }

    /**
     * For every rule type from Risk.getTypes, writes one row per sod_group of that type, system
     * and client, plus group id 0 whatever its type. Each row counts the active sod_rule rows of
     * that type in the group. Example: sod_func groups 3 and 7, with a group 0 present, give rows
     * for 0, 3 and 7. On a duplicate key the existing row takes the new date, group and count.
     */
    public void saveRiskGrouping(String system, String client) {
        // now we should also update the grouping of risks.
        for (String ruleType : Risk.getTypes()) {
            Log.log("Updating risk groups per type - " + ruleType);
            // The derived table tp supplies the six columns in the order the insert lists them,
            // and the update clause reads tp.group_id and tp.count from it.
            DB.update("INSERT INTO sod_dashboard_rulecount " +
                    "\t(`date`, `system`, `client`, `rule_type`, `group_id`, `count`) SELECT * FROM ( " +
                    "\tSELECT CURDATE() AS `date`, " +
                    "\t\t'" + system + "' AS `system`, " +
                    "\t\t'" + client + "' AS `client`, " +
                    "\t\t'" + ruleType + "' AS `rule_type`, " +
                    "\t\tid AS `group_id`, " +
                    "\t\t(SELECT COUNT(id) AS total FROM sod_rule WHERE " +
                    "\t\t\t`group_id` = sod_group.id AND `rule_type` = '" + ruleType + "' AND " +
                    "\t\t\t`status` = 'Active' AND `system` = '" + system + "' AND `client` = '" + client + "' " +
                    "\t\t) AS `count` " +
                    "\tFROM sod_group " +
                    "\tWHERE (rule_type = '" + ruleType + "' AND `system` = '" + system + "' AND client = '" + client +
                    "') OR id = 0 ) AS tp ON DUPLICATE KEY UPDATE " +
                    "`date` = CURDATE(), `system` = '" + system + "', `client` = '" + client + "'," +
                    "\t`rule_type` = '" + ruleType + "', `group_id` = tp.group_id, `count` = tp.count; ");
        }

    }
}
