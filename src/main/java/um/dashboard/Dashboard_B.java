/*
 * Writes per-role usage figures into um_role_journal: for each role assigned to a system/client,
 * how many of its users ran any of its tcodes, how many distinct tcodes were run, and the latest
 * use date. Usage is loaded once for the twelve-month window taken from Dashboard_1, then each
 * role's users and tcodes are looked up through RoleAssignments and checked against it. Updates
 * are batched and flushed periodically and once at the end. Dashboard runs this as its own JVM
 * only when the rolejournal feature is enabled.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.Timer;
import cn.Utils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import um.RoleAssignments;
import um.Usage;

/**
 * This class calculates Role Journal usage.
 */
class Dashboard_B {
    
    static String getExecutionString(){ 
        return Config.getJavaStandardIncludes() + " um/dashboard/Dashboard_B ";
    }

    public static void main(String[] args) {
        Arguments myArgs = Arguments.handle(args); // system and client values are in args, get them here

        String system = myArgs.get("system");
        String client = myArgs.get("client");
        Log.log("Dashboard_B (role journal usage) starting for " + system + " / " + client);
        Log.log("apm.ini feature.rolejournal can turn off rolejournal role usage calculations.");
        go(system, client);
        Log.log("Dashboard_B (role journal usage) ending for " + system + " / " + client);
        DB.close();
        Log.close();
    }

    /**
     * Display the role usage in the Role Journal
     * 
     * @param system
     * @param client
     */
    private static void go(String system, String client) {

        Log.log( "Build Role Journal Usage system / client" );

        // Get dates
        final Date startDate = Dashboard_1.getStartDate();
        // The first call runs Dashboard_1's date query in this JVM and caches both bounds.
        final Date endDate = Dashboard_1.getEndDate();

        Log.log( "Start date: " + startDate +
                " - End date: " + endDate );

        Log.log("Getting Usage for system client");
        Usage usage = Usage.getInstance(system, client, startDate, endDate);
        Log.log("Getting id and role for system client");
        // Selects only roles that currently have at least one non-deleted assignment, flagging
        // composite roles with 1.
        final PreparedStatement query = DB.prepareStatement("" +
                      "SELECT id, role, IF(`type` = 'C', 1, 0) AS composite " +
                      "FROM um_role " +
                      "WHERE `system` = ? AND client = ? " +
                      "AND id IN (" +
                      "\tSELECT DISTINCT(role_id) FROM um_user_role WHERE um_delete=0 AND `system` = ? AND client = ?);"
        );
        ResultSet res = null;
        try {
            query.setString(1, system);
            query.setString(2, client);
            query.setString(3, system);
            query.setString(4, client);
            res = query.executeQuery();
        } catch (SQLException e) {
            Log.log("FAILED! getting roles in Dashboard_B.go().");
            Log.logException(e);
        }
        // If the query failed, res stays null and the count is 0, so no journal rows are updated.
        int numberOfRows = (res == null) ? 0 : DB.resultSetGetSize( res );

        // build RJ info for each role
        if (numberOfRows > 0) {
            Log.log("Creating RJ data for " + numberOfRows + " roles.");
            final PreparedStatement update = DB.prepareStatement("UPDATE um_role_journal SET usage_users = ? ,usage_tcodes = ? , last_used = ? WHERE role_id = ? ");
            int totalTcodeCount = 0;
            int totalUserCount = 0;
            int i = 0;
            int countUserUsage = 0;
            final ArrayList<Integer> usedTcodes = new ArrayList<>();
            Date lastUsage = null;
            // tellPoint is the number of saved roles between progress logs and batch flushes.
            final int tellPoint = Utils.ceilDivider(numberOfRows, 25); 
            try {
                while (res.next()) {
                    final int role_id = res.getInt("id");
                    Timer t = Timer.start("Role id " + role_id);

                    // Get usage
                    final int[] user_ids = RoleAssignments.getUsersWithRoleAndUsage(role_id, usage);
                    // Roles with no users having usage, or no tcodes with usage, get no update, so
                    // their journal row keeps its previous values.
                    if (user_ids.length > 0) {
                        totalUserCount = totalUserCount + user_ids.length;
                        // Composite roles have their tcodes gathered through the composite lookup;
                        // single roles use the direct one.
                        final int[] tcode_ids = (res.getBoolean("composite"))
                                              ? RoleAssignments.getTcodesInCompositeRoleWithUsage(role_id, usage)
                                              : RoleAssignments.getTcodesInRoleWithUsage(role_id, usage);
                        if (tcode_ids.length > 0) {

                            totalTcodeCount = totalTcodeCount + tcode_ids.length;
                            // Per-role totals are reset only here, just before a role that will be
                            // written.
                            countUserUsage = 0;
                            usedTcodes.clear();
                            lastUsage = null;
            
                            boolean used = false;
                            for (final int user_id : user_ids) {
                                used = false;
                                for (final int tcode_id : tcode_ids) {
                                    final Date usageDate = usage.getLastUsage(user_id, tcode_id);
                                    
                                    if (usageDate != null) {
                                        usedTcodes.add(tcode_id);
                                        used = true;
                                        // Keeps the latest date seen across all users and tcodes
                                        // of the role: a user last using a tcode on day 3 and
                                        // another on day 7 give last_used day 7.
                                        if (lastUsage != null) { if (usageDate.after(lastUsage)) { lastUsage = usageDate; } }
                                        else { lastUsage = usageDate; }
                                    }
                                }
                                // A user counts once no matter how many of the role's tcodes they
                                // ran.
                                if (used) { countUserUsage++; }
                            }

                            // Save
                            t.logTime();

                            update.setInt(1, countUserUsage);
                            // usedTcodes holds a tcode once per user who ran it, so it is reduced
                            // with Utils.countUnique.
                            update.setInt(2, Utils.countUnique(usedTcodes));
                            update.setDate(3, lastUsage);
                            update.setInt(4, role_id);
                            update.addBatch();

                            // i counts only roles that were saved, so the logged i / numberOfRows
                            // can stay below the total.
                            i++;
                            
                            // Flushing every tellPoint saved roles keeps the pending batch
                            // bounded.
                            if (i % tellPoint == 0) { 
                                Log.log("Analyzed " + totalTcodeCount + " tcodes in " + i + " / " + numberOfRows + " roles held by " + totalUserCount + " users.");
                                update.executeBatch();
                                update.clearBatch();
                                Log.log("Saved batch"); 
                            }
                            
                        }
                    }
                }

                Log.log("Analyzed " + totalTcodeCount + " tcodes in " + i + " / " + numberOfRows + " roles held by " + totalUserCount + " users.");

                res.close();

                Log.log("Updating RJ role usage data.");
                // Sends whatever was added since the last periodic flush.
                update.executeBatch();
            } catch (SQLException e) {
                Log.log("FAILED! updating RJ data in Dashboard_B.go().");
                Log.logException(e);
            }
            
        }
        Log.log("RJ usage Done.\n");
    }
}
