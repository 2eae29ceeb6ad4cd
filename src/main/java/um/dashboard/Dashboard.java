package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.rallalin.Task;
import cn.rallalin.TaskHandler;

/**
 * This class is the main job to run Dashboard_1 - Dashboard_L1, running
 * everything in one job.
 */
public class Dashboard {

    public static void main(String[] args) {
        // Only taskid is read here. System and client come from the stored task.
        Arguments myArgs = Arguments.handle(args); // the task id is in args, get it here
        Task task = Task.getById(myArgs.getInt("taskid"));
        //initial verification that we are in a good system / client combination.
        if (task.system.equalsIgnoreCase("---") || task.client.equalsIgnoreCase("---")) {
            // Ignore dummy system name.
            Log.log("IGNORING SYSTEM / CLIENT " + task.system + " / " + task.client);
        } else {
            Log.log("Ready to start Dashboard calculations (" + task.system + " / " + task.client + ").\n");
            // Each child JVM gets the same ini, user, system and client. The log name gets a
            // per-step suffix appended so each child writes its own log file.
            String params = "inifile=" + Config.getIniPath() + " user=" + Config.getRemoteUser() + " system=" + task.system + " client=" + task.client + " ";
            String logfile = "logfile=" + Log.getFilename();

            // Steps run strictly in this order. executeJVM steps run in separate processes, while
            // the go() calls run in this one.
            task.setName("ETL RTR");
            TaskHandler.executeJVM(RTR.getExecutionString() + params + logfile + "_RTR.log", task);

            task.setName("ETL Trace");
            TaskHandler.executeJVM(Trace.getExecutionString() + params + logfile + "_Trace.log", task);

            task.setName("ETL 1"); //Build Unused T-Codes
            TaskHandler.executeJVM(Dashboard_1.getExecutionString() + params + logfile + "_ETL-1.log", task);

            Dashboard_2.go(task.system, task.client); // Update DB with Dormant Users

            Dashboard_4.go(task.system, task.client); // Update DB with High Risk Users by Role

            task.setName("ETL 5"); // Update Role Assignment History 
            TaskHandler.executeJVM(Dashboard_5.getExecutionString() + params + logfile + "_ETL-5.log", task);

            Dashboard_6.go(task.system, task.client); // Update DB with Inactive Users

            Dashboard_7.go(task.system, task.client); // Update DB with Roles per License 

            Dashboard_9.go(task.system, task.client); // Update DB with Roles by User Identity

            Dashboard_A.go(task.system, task.client); // Update DB with roles by type counts. um_dash_roles_by_type

            task.setName("ETL Licenses and user comparison report");
            TaskHandler.executeJVM(Dashboard_L1.getExecutionString() + params + logfile + "_ETL-L1.log", task);

            // The role journal step defaults to on when the feature is not configured.
            if (Config.isFeature("rolejournal", true)) { // feature toggle to exclude RJ usage statistics
                task.setName("ETL Role Journal usage");
                TaskHandler.executeJVM(Dashboard_B.getExecutionString() + params + logfile + "_ETL-B(rolejournalusage).log", task);
            } else {
                Log.log("apm.ini feature.rolejournal has turned off rolejournal role usage calculations.");
            }
            task.setName("ETL High Usage");
            TaskHandler.executeJVM(Dashboard_HighUsage.getExecutionString() + params + logfile + "_ETL-HighUsage.log", task);

            task.setName("ETL Program Usage");
            TaskHandler.executeJVM(Dashboard_ProgramUsage.getExecutionString() + params + logfile + "_ETL-ProgramUsage.log", task);

            Dashboard_OrgLevelFields.go( task.system, task.client );

            Dashboard_SapStar.go(task.system, task.client); // Update DB with Users with SAP_STAR Access

            Log.log("Dashboard calculations job finished.\n");
        }
        DB.close();
        Log.close();
    }
}
