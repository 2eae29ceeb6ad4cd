/*
 * Records users who began using a critical transaction code in the last three days after no use in
 * the 90 days before, one row per user and code in sod_crit_tcode_monitor. main reads system and
 * client, runs calculate, then closes the database and log. calculate lists the active critical
 * codes and fetches each code's recent users not already recorded. It confirms each user with a
 * count query and queues an insert, and the queued rows are written in one batch at the end.
 */
package ac.dashboard;

import ac.risk.RiskCriticalTcodes;

import cn.Arguments;
import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import um.Usage;

public class CriticalTcodeSuddenUse {
    public static void main(String[] args) {
        Arguments myArgs = Arguments.handle(args);

        String system = myArgs.get("system");
        String client = myArgs.get("client");

        Log.log("Starting CriticalTcodeSuddenUse analysis for " + system + " / " + client);
        calculate(system, client);
        Log.log("Ending CriticalTcodeSuddenUse analysis for " + system + " / " + client);

        // Closed only after calculate returns, since its queries and final batch use both.
        DB.close();
        Log.close();
    }

    /**
     * Nothing is queried or written when the usage table is missing. Each queued insert resolves
     * user_id and tcode_id by system, client and name. It takes date from the newest non-zero
     * usage date and last_date from the newest usage older than three days; for a flagged user
     * that is NULL or at least 90 days back. INSERT IGNORE skips rows that clash on a unique key
     * instead of failing the batch.
     */
    public static void calculate(String system, String client) {


        // get usage table name
        String usageTable = Usage.getUsageTable(system, client);

        // check that usage table currently exists
        if (DB.isTable(usageTable)) {
            
            // prepare statement for generating entry for anomaly
            PreparedStatement ps = DB.prepareStatement("INSERT IGNORE INTO sod_crit_tcode_monitor " + //
            "\t(user_id, tcode_id, date, last_date) " + //
            "VALUES(" + //
            "\t\t(" + //
            "\t\t\tSELECT id FROM um_user WHERE " + //
            "\t\t\t\t`system` = ? AND client = ? AND user = ? " + //
            "\t\t)," + //
            "\t\t( " + //
            "\t\t\tSELECT id FROM um_tcode WHERE " + //
            "\t\t\t\t`system` = ? AND client = ? AND tcode = ? " + //
            "\t\t)," + //
            "\t\t( " + //
            "\t\t\tSELECT date FROM `" + usageTable + "` WHERE " + //
            "\t\t\t\tuser = ? AND tcode = ? AND `date` <> '0000-00-00' " + //
            "\t\t\tORDER BY date DESC LIMIT 1 " + //
            "\t\t)," + //
            "\t\t( " + //
            "\t\t\tSELECT date FROM `" + usageTable + "` WHERE " + //
            "\t\t\t\tuser = ? AND tcode = ? AND date < (date_sub(now(), INTERVAL 3 DAY)) " + //
            "\t\t\tORDER BY date DESC LIMIT 1 " + //
            "\t\t) " + //
            "); ");

            // get all critical tcodes
            Log.log("Getting active critical tcodes");
            String[] critTcodes = RiskCriticalTcodes.getActiveCritTcodes(system, client);

            // for each get users that used the tcode in the last 3 days and DID NOT use it in the 90 days before

            Log.log("Analyzing active critical tcodes");
            // Selects users with usage of the code in the last three days, minus users whose
            // monitor row for the same code is dated within those three days, so a rerun in that
            // window does not record them again. There is no DISTINCT, so a user appears once per
            // recent usage row.
            PreparedStatement psUsers = DB.prepareStatement("SELECT `user` FROM `" + usageTable + "` WHERE " + //
                    "\t`tcode` = ? AND " + //
                    "\t`date` >= date_sub(now(), INTERVAL 3 DAY) AND `date` <= now() AND " + //
                    "\t`user` NOT IN ( " + //
                    "\t\tSELECT user FROM sod_crit_tcode_monitor " + //
                    "\t\tJOIN um_user ON um_user.id = sod_crit_tcode_monitor.user_id " + //
                    "\t\tWHERE " + //
                    "\t\t`date` >= date_sub(now(), INTERVAL 3 DAY) AND `date` <= now() AND " + //
                    "\t\t`tcode_id` = (" + //
                    "\t\t\tSELECT id FROM um_tcode WHERE `system` = ? AND `client` = ? AND `tcode` = ?" + //
                    "\t\t)" + //
                    "\t);");

            // recent counts the last three days up to now, and past counts the span strictly
            // between 90 and 3 days ago; >= on one side and < on the other keep the three-day
            // boundary from counting twice.
            PreparedStatement psCountUsage = DB.prepareStatement("SELECT (" + //
                    "\tSELECT COUNT(user) FROM `" + usageTable + "` WHERE " + //
                    "\tuser = ? AND tcode = ? AND " + //
                    "\tdate >= date_sub(now(), INTERVAL 3 DAY) AND date <= now() ) AS recent, (" + //
                    "\tSELECT COUNT(user) FROM `" + usageTable + "` WHERE " + //
                    "\tuser = ? AND tcode = ? AND " + //
                    "\tdate > date_sub(now(), INTERVAL 90 DAY) AND " + //
                    "\tdate < date_sub(now(), INTERVAL 3 DAY) ) AS past; ");

            for (String tcode : critTcodes) {
                try {
                    psUsers.setString(1, tcode);
                    psUsers.setString(2, system);
                    psUsers.setString(3, client);
                    psUsers.setString(4, tcode);
                } catch (SQLException e) {
                    Log.log("CriticalTcodeHighUsageCalculator failed to add tcode to prepared statement.");
                    Log.logException(e);
                }

                String[] usernames = DB.preparedStatementGetOneTextColumn(psUsers);

                for (String username : usernames) {

                    try {
                        psCountUsage.setString(1, username);
                        psCountUsage.setString(2, tcode);
                        psCountUsage.setString(3, username);
                        psCountUsage.setString(4, tcode);
                        ResultSet result = psCountUsage.executeQuery();
                        // A user is flagged only when recent is above zero and past is exactly
                        // zero. Example: a use 2 days ago with the previous use 120 days ago gives
                        // recent 1 and past 0, so the user is flagged; a use 30 days ago would
                        // make past 1 and skip the user.
                        if (result.next() && result.getInt("recent") > 0 && result.getInt("past") == 0) {
                            Log.log("Critical Tcode monitored: " + username + "," + system + "," + client + "," + tcode);
                            // add data to add to the prepared statement

                            ps.setString(1, system);
                            ps.setString(2, client);
                            ps.setString(3, username);
                            ps.setString(4, system);
                            ps.setString(5, client);
                            ps.setString(6, tcode);

                            ps.setString(7, username);
                            ps.setString(8, tcode);

                            ps.setString(9, username);
                            ps.setString(10, tcode);

                            // The insert is only queued here; nothing reaches the table until
                            // executeBatch runs after both loops.
                            ps.addBatch();
                        }
                        result.close();
                    } catch (SQLException e) {
                        Log.log("CriticalTcodeHighUsageCalculator calculate FAILED!");
                        Log.logException(e);
                    }
                }
            }

            // now insert all monitored user / tcode pairs
            Log.log("CriticalTcodeHighUsageCalculator execute batch.");

            try {
                // A failure in the batch is logged and not rethrown, so the run still ends
                // normally.
                ps.executeBatch();
            } catch (SQLException e) {
                Log.log("CriticalTcodeHighUsageCalculator execute batch FAILED!");
                Log.logException(e);
            }
        } else {
            Log.log("NO USAGE available in '" + usageTable + "'.");
        }

        Log.log("CriticalTcodeHighUsageCalculator Done.");

    }

}
