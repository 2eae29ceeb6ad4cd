/*
 * Command-line job that, for one system and client, finds saved reports flagged for scheduling
 * that are due and puts them back in the queue. main reads the system and client arguments, runs
 * go, then closes the database and the log. go reads candidate tasks and keeps those whose
 * frequency says they are overdue or whose status is above 3. In two batches it then resets each
 * kept task and inserts a queued_reports row for it.
 */
package ac.report;

import cn.Arguments;
import cn.DB;
import cn.Frequency;
import cn.Log;
import cn.rallalin.Task;
import cn.rallalin.TaskType;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class ScheduledReports {
    
    
    public static void main (String[] args) {
        Arguments myArgs = Arguments.handle(args);
        String system = myArgs.get("system");
        String client = myArgs.get("client");
        Log.log("Starting report scheduling for "+system+" / "+client);
        
        go(system, client);
        
        Log.log("Ending report scheduling for "+system+" / "+client);
        DB.close();
        Log.close();
    }

    private static void go(String system, String client) {
        Log.log("Finding scheduled reports for "+system+" / "+client);
        ArrayList<Task> tasks = new ArrayList<>();
        // Candidates are type 7 tasks whose attributes text contains the JSON pair "fav":"S". The
        // match is a plain substring LIKE, so the stored JSON must contain that exact spacing.
        PreparedStatement ps = DB.prepareStatement("SELECT `id`, `params`,`user`,`start`,`status`  FROM queue_task WHERE `system` = ? AND `client` = ? AND `type` = 7 AND `attributes` LIKE '%\"fav\":\"S\"%';");
        try {
            int count = 1;
            ps.setString(count++, system);
            ps.setString(count++, client);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String username = rs.getString("user");
                Task task = new Task(rs.getInt("id"), TaskType.AC_REPORT, username, system, client, rs.getString("params"));
                Date lastStart = rs.getDate("start");
                Frequency frequency = new Frequency(task.getAttributes().getInt("frequency"));
                int status = rs.getInt("status");
                // A task is due when its frequency, read from the "frequency" attribute, counts
                // the last start date as overdue, or when its status is above 3, whatever the
                // date.
                if (frequency.isOverdue(lastStart) || status > 3) {
                    tasks.add(task);
                    Log.log("ScheduledReports found report for user '"+username+"' '"+task.getAttributes().getString("name")+"' w frequency '"+frequency.toString()+"'");
                }
            }
            rs.close();
        } catch (SQLException e) {
            Log.log("ScheduledReports can't get scheduled reports.");
            Log.logException(e);
        } 
        // Tasks gathered before a failed query are still queued, since the list survives the
        // catch.
        if (tasks.size() > 0) {
            PreparedStatement up = DB.prepareStatement("UPDATE queue_task SET `start` = NULL, `end` = NULL, status = 0 WHERE id = ?;");
            PreparedStatement in = DB.prepareStatement("INSERT INTO queued_reports (`report_id`, `user`, `system`, `client`) VALUES (?, ?, ?, ?);");
            try {
                for (Task task : tasks) {
                    up.setInt(1, task.id);
                    up.addBatch();
                    in.setInt(1, task.id);
                    in.setString(2, task.username);
                    in.setString(3, system);
                    in.setString(4, client);
                    in.addBatch();
                }
                Log.log("ScheduledReports executing update statements.");
                // Updates run before inserts. If the update batch throws, the insert batch is
                // skipped and no queued_reports row is added in this run.
                up.executeBatch();                        
                Log.log("ScheduledReports executing insert statements.");
                in.executeBatch();
            } catch (SQLException e) {
                Log.log("ScheduledReports failed to execute update statement.");
                Log.logException(e);
            }
        }
    }
}
