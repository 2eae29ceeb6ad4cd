/*
 * Builds a CSV report of Fiori app usage per user for the task's system and client. getStatement
 * assembles a SQL query on a per-system, per-client usage table joined to um_user, and
 * populateRows runs it and writes one CSV line per row, adding SapUser details when flags ask for
 * them. createHeaders and populateRows test the same parameter flags in the same order, so header
 * columns and row cells line up, and a change to one must be mirrored in the other.
 */
package um.report;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.SapUser;
import cn.Utils;
import cn.fendalix.CSVline;
import cn.rallalin.Task;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Fiori report.
 */
class Fiori extends Report {
    /**
     * Constructor, needed to call the parent's constructor.
     *
     * @param task Task
     * @param params Parameters
     */
    Fiori(Task task, Parameters params) {
        super(task, params);
    }

    /**
     * Adds the data records to the CSVline.
     *
     * @see Report
     */
    @Override protected boolean populateRows(CSVline line) {
        int numberOfRows;
        int counter;
        int tellPoint;
        String statement = getStatement();
        // A null statement means the usage table is missing; nothing is written and true is still
        // returned, so that case yields an empty report rather than a failure.
        if (statement != null) {
            Log.log("ReportFiori getting data.\n" + statement);
            ResultSet rs = DB.getData(statement);
            numberOfRows = DB.resultSetGetSize(rs);
            Log.log("ReportFiori found " + numberOfRows + " records.");
            // The row count is split into about 25 progress steps through Utils.ceilDivider.
            tellPoint = Utils.ceilDivider(numberOfRows, 25);
            counter = 0;
            try {
                while (rs.next()) {
                    line.add(rs.getString("system"));
                    line.add(rs.getString("client"));
                    line.add(rs.getString("username"));
                    // Only the cells from the optional flags need the SapUser; system, client and
                    // username come straight from the result set.
                    SapUser user = new SapUser(rs.getString("username"), rs.getString("system"), rs.getString("client"));

                    // Cell order here must match createHeaders exactly.
                    if (params.isSet("addName")) {
                        line.add(user.getFirstName());
                        line.add(user.getLastName());
                    }
                    if (params.isSet("addGroup")) {
                        line.add(user.getUserGroup());
                    }
                    if (params.isSet("addEmail")) {
                        line.add(user.getEmail());
                    }

                    line.add(rs.getString("fioriref"));
                    line.add(rs.getString("fiorilink"));
                    if (params.isSet("addMonthOfLastUsage")) {
                        // lastUsage is the column computed by the correlated subquery in
                        // getStatement.
                        line.add(rs.getString("lastUsage"));
                    }
                    if (params.isSet("addLock")) {
                        line.add(user.isLocked() ? translator.getText("Yes") : translator.getText("No"));
                    }

                    line.write();
                    counter++;

                    // Status update
                    if (counter % tellPoint == 0) {
                        String s = translator.getText("Writing {1} of {2}", new String[]{""+counter, ""+numberOfRows});
                        Log.log(Memory.statement(s));
                        task.setStatusDetails(s);
                    }
                }
                rs.close();
                // A final status shows the true total even when it is not a multiple of tellPoint.
                String s = translator.getText("Writing {1} of {2}", new String[]{""+counter, ""+numberOfRows});
                Log.log(Memory.statement(s));
                task.setStatusDetails(s);
            } catch (SQLException e) {
                Log.log("ReportFiori FAILED while retrieving data.");
                Log.logException(e);
                return false;
            }
            Log.log("ReportFiori data insertion done.");
        }
        return true;
    }

    /**
     * Creates and returns headers for a Fiori report CSV file.
     */
    @Override protected ArrayList<String> createHeaders() {
        // Fixed columns come first, then each optional column in the same order populateRows fills
        // them.
        ArrayList<String> headers = new ArrayList<>();
        headers.add("System");
        headers.add("Client");
        headers.add("Username");
        if (params.isSet("addName")) {
            headers.add("First name");
            headers.add("Last name");
        }
        if (params.isSet("addGroup")) {
            headers.add("User group");
        }
        if (params.isSet("addEmail")) {
            headers.add("Email");
        }
        headers.add("Fiori");
        headers.add("Fiori link");
        if (params.isSet("addMonthOfLastUsage")) {
            headers.add("Last usage");
        }
        if (params.isSet("addLock")) {
            headers.add("Locked");
        }
        return headers;
    }

    /**
     * None: createHeaders already names the optional columns this report fills.
     */
    @Override protected void standardHeaders(ArrayList<String> line) {
    }

    /**
     * Creates and returns a String which represents the MySQL query to get the data.
     */
    private String getStatement() {
        Log.log("ReportFiori building statement.");
        // The table name is built from the lower-cased system and client, so system PRD and client
        // 100 give um_usage_fiori_prd_100.
        String table = "um_usage_fiori_" + task.system.toLowerCase() + "_" + task.client.toLowerCase();

        if (DB.isTable(table)) {
            // lastUsage is the latest date the same user opened the same link anywhere in the
            // table, ignoring the date filters added below. The LEFT JOIN keeps usage rows with no
            // um_user match, and WHERE 1 lets every later condition start with AND.
            String statement = "SELECT t.*, (SELECT MAX(DATE(`timestamp`)) FROM `" + table + "` WHERE username = t.username AND fiorilink = t.fiorilink) lastUsage \n" +
                    "FROM `" + table + "` AS t \n" +
                    "LEFT JOIN um_user ON um_user.user = t.username AND um_user.system = t.system AND um_user.client = t.client \n" +
                    "WHERE 1 \n";
            // Explicit user ids take precedence, and the expiry and lock filters apply only when
            // none are given. The IN filter drops rows without a um_user match, while the other
            // two keep them because their NULL values pass.
            if (user_ids.length > 0) {
                statement += "AND um_user.id IN (" + Utils.toQuotedString(user_ids) + ") \n";
            } else {
                if (params.excludeUsersExpired()) {
                    // A NULL or zero valid_to counts as never expiring.
                    statement += "AND (um_user.valid_to IS NULL OR um_user.valid_to >= CURDATE() OR um_user.valid_to = '0000-00-00') \n";
                }
                if (params.excludeUsersLocked()) {
                    statement += "AND IFNULL(um_user.locked, 'U') <> 'L' \n";
                }
            }
            if (params.getFromDate() != null) {
                statement += "AND DATE(`timestamp`) >= '" + params.getFromDate() + "' \n";
            }
            if (params.getToDate() != null) {
                statement += "AND DATE(`timestamp`) <= '" + params.getToDate() + "' \n";
            }
            // Group u sorts by user with the most recent usage first; any other group adds no
            // ORDER BY.
            if (params.getString("group").equalsIgnoreCase("u")) {
                statement += "ORDER BY um_user.user, lastUsage DESC \n";
            }
            // The result is capped at 1048576 rows.
            statement += "LIMIT 1048576;";
            return statement;
        } else {
            Log.log(table + " does not exist. There is no data to get.");
            return null;
        }
    }
}
