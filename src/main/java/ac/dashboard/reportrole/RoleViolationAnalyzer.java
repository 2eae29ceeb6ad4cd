/*
 * Collects per-role violation data while the analysis engine reports each role, and writes
 * dashboard statistics for one system and client when closed. Each violationFound call files the
 * role under two counters (warning 0 versus any other warning) and under per-type lists and
 * per-type group maps. Those lists keep one entry per violation, so duplicates are expected and
 * are reduced with Utils.unique only when counting. close then writes three things in order: a
 * rebuilt per-role count table, one daily row of role totals and per-type role counts, and today's
 * per-group role counts for each risk type.
 */
package ac.dashboard.reportrole;

import ac.analysis.AnalysisUser;
import ac.analysis.ViolationListener;
import ac.risk.Risk;
import ac.risk.Violation;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class RoleViolationAnalyzer implements ViolationListener {
    /**
     * Role name to the number of its violations whose risk warning is not 0.
     */
    private final HashMap<String, Integer> hits = new HashMap<>();
    /**
     * Role name to the number of its violations whose risk warning is 0; a role can appear in both
     * maps.
     */
    private final HashMap<String, Integer> none = new HashMap<>();
    /**
     * One entry per violationFound call that had at least one violation, so a role reported twice
     * appears twice here.
     */
    private final ArrayList<String> roles = new ArrayList<>();
    /**
     * These four lists get the role name once per violation of the matching risk type, so a role
     * with three crit_role violations adds three entries.
     */
    private final ArrayList<String> crit_role = new ArrayList<>();
    private final ArrayList<String> sod_role2 = new ArrayList<>();
    private final ArrayList<String> crit_tcode = new ArrayList<>();
    private final ArrayList<String> sod_func = new ArrayList<>();

    // Map<group_id, list of roles with violation of same group_id>
    private final HashMap<Integer, ArrayList<String>> crit_role_groupIds = new HashMap<>();
    private final HashMap<Integer, ArrayList<String>> sod_role2_groupIds = new HashMap<>();
    private final HashMap<Integer, ArrayList<String>> crit_tcode_groupIds = new HashMap<>();
    private final HashMap<Integer, ArrayList<String>> sod_func_groupIds = new HashMap<>();

    private final String system;
    private final String client;
    RoleViolationAnalyzer(String system, String client) {
        this.system = system;
        this.client = client;
    }

    /**
     * Always returns true after recording the violations.
     */
    @Override
    public boolean violationFound(AnalysisUser user, Violation[] violations) {

        // for each violation found
        handleViolations(this, user, violations);
        return true; 
    }


    private static void handleViolations(RoleViolationAnalyzer rva, AnalysisUser user, Violation[] violations) {
        String rolename = user.username;

        // A role reported with an empty array is not added to roles and touches no counter, so it
        // counts neither as a role in violation nor in the count table.
        if (violations.length > 0) {
            rva.roles.add(rolename);
        }
        // for each violation
        for (Violation violation : violations) {
            // Count violations per role, split into NONE (warning 0) and other violations

            // NONE type violations
            if(violation.risk.warning == 0) {
                // Example: role R1 with two warning 0 violations and one warning 2 violation ends
                // with none R1=2 and hits R1=1.
                if (rva.none.containsKey(rolename)) {
                    rva.none.put(rolename,rva.none.get(rolename) +1);
                } else {
                    rva.none.put(rolename,1);
                }  
            }
            // RISK type violations
            else {
                if (rva.hits.containsKey(rolename)) {
                    rva.hits.put(rolename,rva.hits.get(rolename) + 1);
                } else {
                    rva.hits.put(rolename,1);
                }
            }
            
            // Add role to the lists of its risk type and group
            switch(violation.risk.type){
                // Risk types other than these four are counted in hits or none but appear in no
                // type list or group map.
                case "crit_role":
                    rva.crit_role.add(rolename);
                    // The group list is created on first use, so any key in a group map has at
                    // least one role in its list.
                    if(!rva.crit_role_groupIds.containsKey(violation.risk.group_id))
                        rva.crit_role_groupIds.put(violation.risk.group_id, new ArrayList<>());

                    rva.crit_role_groupIds.get(violation.risk.group_id).add(rolename);
                    break;
                case "sod_role2":
                    rva.sod_role2.add(rolename);
                    if(!rva.sod_role2_groupIds.containsKey(violation.risk.group_id))
                        rva.sod_role2_groupIds.put(violation.risk.group_id, new ArrayList<>());

                    rva.sod_role2_groupIds.get(violation.risk.group_id).add(rolename);
                    break;
                case "crit_tcode":
                    rva.crit_tcode.add(rolename);
                    if(!rva.crit_tcode_groupIds.containsKey(violation.risk.group_id))
                        rva.crit_tcode_groupIds.put(violation.risk.group_id, new ArrayList<>());

                    rva.crit_tcode_groupIds.get(violation.risk.group_id).add(rolename);
                    break;
                case "sod_func":
                    rva.sod_func.add(rolename);
                    if(!rva.sod_func_groupIds.containsKey(violation.risk.group_id))
                        rva.sod_func_groupIds.put(violation.risk.group_id, new ArrayList<>());

                    rva.sod_func_groupIds.get(violation.risk.group_id).add(rolename);
                    break;
                default:
                    break;
            }
        }  
    }

    @Override
    public void close() {
        // All three writes only read the fields filled by violationFound, so data from calls made
        // after close would not reach the database.
        saveViolationCount();
        setRolesStats(this);
        setRoleRisksStats(this);
    }

    /**
     * The table name is built from system and client in lower case, giving one count table per
     * system and client pair.
     */
    private static String getViolationCountTable(String system, String client) {
        return "sod_role_violation_count_" + system.toLowerCase() + "_" + client.toLowerCase();
    }

    // This saves the actual violation count (normal and none) per role
    // e.g. if role A has 42 none and 22 normal
    private void saveViolationCount() {
        String tableName = getViolationCountTable(this.system, this.client);
        Log.log("ac.dashboard.roleanalysis.RoleListener saving violation counts into " + tableName + ".");
        // Dropping and recreating the table means it only holds counts from the latest run, not a
        // history.
        DB.update(
            "DROP TABLE IF EXISTS " + tableName + " ;"
        );
        DB.update(
            "CREATE TABLE " + tableName + " ( "
          + "	id INT NOT NULL AUTO_INCREMENT, "
          + "	role VARCHAR(30) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci NOT NULL, "
          + "	violation_count INT NOT NULL, "
          + "	none_count INT NOT NULL, "
          + "	PRIMARY KEY (id) "
          + ") DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;"
        );
        PreparedStatement ps = DB.prepareStatement("INSERT INTO " + tableName + " (role, violation_count, none_count) VALUES (?, ?, ?)");
        // Role names come from both maps so a role with only none or only hits still gets a row;
        // its missing side is written as 0 below.
        String[] rolenames = Utils.arrayMerge(none.keySet().toArray(Utils.EMPTYSTRINGARRAY), hits.keySet().toArray(Utils.EMPTYSTRINGARRAY));
        for (String rolename : rolenames) {
            int h = hits.containsKey(rolename) ? hits.get(rolename).intValue() : 0;
            int n = none.containsKey(rolename) ? none.get(rolename).intValue() : 0;
            try {
                ps.setString(1, rolename);
                ps.setInt(2, h);
                ps.setInt(3, n);
                // A role that fails to bind is logged and the loop continues with the next role,
                // so one bad name does not stop the batch.
                ps.addBatch();
            } catch (SQLException e) {
                Log.log("ac.dashboard.roleanalysis.RoleListener cannot save " + rolename + " correctly.");
                Log.logException(e);
            }
        }
        Log.log("ac.dashboard.roleanalysis.RoleListener saving " + rolenames.length + " value sets.");
        // The try closes the statement after the batch; rows queued before a binding failure are
        // still sent.
        try (ps) {
            ps.executeBatch();
        } catch (SQLException e) {
            Log.log("ac.dashboard.roleanalysis.RoleListener cannot execute batch correctly.");
            Log.logException(e);
        }
        Log.log("ac.dashboard.roleanalysis.RoleListener saved " + rolenames.length + " value sets.");
    }
    private static void setRolesStats(RoleViolationAnalyzer roleViolations){
        Log.log("Dashboard role analyzer (1/2) RolesStats");

        String system = roleViolations.system;
        String client = roleViolations.client;

        // A select query that returns total number of roles in system $system
        int numberOfRolesInSystem = 0;
        try {
            // Only roles not flagged deleted (um_delete=0) count; if the query fails the total
            // stays 0 and the row below is still written.
            PreparedStatement countQuery = DB.prepareStatement("SELECT"
            + " COUNT(id) AS total FROM um_role "
            + "WHERE `system` = ? AND client = ? AND um_delete=0;");
            countQuery.setString(1, system);
            countQuery.setString(2, client);
            ResultSet rs = countQuery.executeQuery();
            if (rs.next()) {
                numberOfRolesInSystem = rs.getInt(1);
            }
            rs.close();
            countQuery.close();
        } catch (SQLException e) {
            Log.log("ac.dashboard.roleanalysis.RoleAnalyzer cannot count roles in system.");
            Log.logException(e);
        }
        Log.log("Roles in system: " + numberOfRolesInSystem);
        
        // roleViolations.roles may contain duplicates -> count unique role names
        int numberOfRoles = Utils.unique(roleViolations.roles).size();  
        Log.log("Roles found with risks: " + numberOfRoles);
        
        //Type count (for each risk type get number of roles associated with it)
        int crit_role = Utils.unique(roleViolations.crit_role).size();
        Log.log("Crit_role found: " + crit_role);
        
        int sod_role2 = Utils.unique(roleViolations.sod_role2).size();
        Log.log("Sod_role2 found: " + sod_role2);
        
        int crit_tcode = Utils.unique(roleViolations.crit_tcode).size();
        Log.log("Crit_tcode found: " + crit_tcode);
        
        int sod_func = Utils.unique(roleViolations.sod_func).size();
        Log.log("Sod_func found: " + sod_func);


        // The counts are concatenated as numbers while system and client are bound; on a duplicate
        // key the existing row is overwritten with these counts rather than a second row being
        // added.
        executeUpdate("INSERT INTO "
            + "sod_dashboard_rolecount "
            + "(" 
            + "	date, `system`, client, total_roles_in_system, total_roles_in_violation, "
            + "	crit_role, sod_role2, crit_tcode, sod_func "
            +") VALUES ("
            +"	CURDATE(), ?, ?, " + numberOfRolesInSystem + "," + numberOfRoles + ", "
            + "	" + crit_role + "," + sod_role2 + "," + crit_tcode + "," + sod_func
            +") ON DUPLICATE KEY UPDATE "
            + "	total_roles_in_system = " + numberOfRolesInSystem +", total_roles_in_violation = "+numberOfRoles+","
            + "	crit_role = "+crit_role+", sod_role2 = "+sod_role2+", "
            + "crit_tcode = "+crit_tcode+", sod_func = "+sod_func+";", system, client);

        Log.log("Dashboard role analyzer (1/2) RolesStats Done.");
	    
    }
    private static void setRoleRisksStats(RoleViolationAnalyzer roleViolations){
        Log.log("Dashboard role analyzer (2/2) RoleRisksStats");

        String system = roleViolations.system;
        String client = roleViolations.client;

        // Today's rows for this system and client are removed first, so rerunning on the same day
        // replaces the group counts instead of mixing old and new groups.
        executeUpdate("DELETE FROM sod_dashboard_groupcount_roles WHERE date=CURDATE() AND `system` = ? AND client = ?;", system, client);

        // Loop through each risk type
        for (String ruleType : Risk.getTypes()){
            // if count is zero still create a -1 count entry

            boolean check = false;

            // Assign group IDs map for specific rule type
            HashMap<Integer, ArrayList<String>> groupsToLoop;
            switch(ruleType){
                case "crit_role":
                    groupsToLoop = roleViolations.crit_role_groupIds;
                    break;
                case "sod_role2":
                    groupsToLoop = roleViolations.sod_role2_groupIds;
                    break;
                case "crit_tcode":
                    groupsToLoop = roleViolations.crit_tcode_groupIds;
                    break;
                case "sod_func":
                    groupsToLoop = roleViolations.sod_func_groupIds;
                    break;
                // Safety condition should default fallback to the same type to avoid NullPointer errors
                default:
                    Log.log("ac.dashboard.roleanalysis.RoleAnalyzer UNKNOWN rule type " + ruleType + ". FAILURE!");
                    // An unknown type from Risk.getTypes reads the sod_func map, so its rows carry
                    // sod_func's group counts under the unknown type's name.
                    groupsToLoop = roleViolations.sod_func_groupIds;
                    break;
            }
            // Loop through violations groups (ID, list of roles)
            for (Map.Entry<Integer, ArrayList<String>> entry : groupsToLoop.entrySet()) {
                // Example: crit_role_groupIds {5: [R1, R1, R2]} gives group 5 a count of 2 unique
                // roles.
                int group_id = entry.getKey();
                //Get role count based on group ID
                int groupcount = Utils.unique(entry.getValue()).size();


                // Save each count for group ID and risk type
                if(groupcount > 0){
                    // Since every list in a group map holds at least one role, any type with a
                    // non-empty map sets check here.
                    check = true;
                    executeUpdate("INSERT INTO sod_dashboard_groupcount_roles "
                    + "(date, `system`, client, group_id, rule_type, count) "
                    +"VALUES(CURDATE(), ?, ?, '" + group_id + "', ?, " + groupcount + ") "
                    +"ON DUPLICATE KEY UPDATE "
                    +"	date = CURDATE(), `system` = ?, client = ?, "
                    + "	group_id = '"+group_id+"', rule_type = ?, "
                    + "count = "+groupcount+";", system, client, ruleType, system, client, ruleType);
                }
            }
            // If nothing found for any group save group ID 0 with count -1 (no group found)
            if(!check){
                // A type with no violating roles still gets one row, group 0 with count -1, so the
                // dashboard has an entry for every type each day.
                executeUpdate("INSERT INTO sod_dashboard_groupcount_roles "
                + "(date, `system`, client, group_id, rule_type, count) "
                + "VALUES(CURDATE(), ?, ?, "
                + "'0', ?, '" + -1 + "') "
                + "ON DUPLICATE KEY UPDATE "
                + "	date = CURDATE(), `system` = ?, client = ?, "
                + "	group_id = '0', rule_type = ?, count = '-1'; ", system, client, ruleType, system, client, ruleType);
            }
        }
        Log.log("Dashboard role analyzer (2/2) RoleRisksStats Done.");
    }

    /**
     * Binds each extra argument as a string in order, so callers must pass values matching the
     * question marks in the SQL, such as system, client, ruleType repeated for the update clause.
     * Returns the affected row count, or 0 after logging a failure.
     */
    private static int executeUpdate(String sql, String... params) {
        try {
            PreparedStatement ps = DB.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            int affected = ps.executeUpdate();
            ps.close();
            return affected;
        } catch (SQLException e) {
            Log.log("ac.dashboard.roleanalysis.RoleAnalyzer cannot execute update correctly.");
            Log.logException(e);
            return 0;
        }
    }
}
