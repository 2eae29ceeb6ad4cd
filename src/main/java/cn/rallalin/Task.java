package cn.rallalin;

import cn.Arguments;
import cn.DB;
import cn.Log;
import cn.TaskParameters;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Task {
    // TASK STATUSES
    public static final int STATUS_QUEUED = 0;
    public static final int STATUS_EXECUTING = 1;
    public static final int STATUS_COMPLETE = 2;
    public static final int STATUS_PARTIAL = 3;
    public static final int STATUS_FAILED = 4;
    public static final int STATUS_STOPPED = 5;
    public static final int STATUS_CANCELLED = 6;
    public static final int STATUS_CONTINUE = 7;

    public int id;
    public int type;
    public String username;
    public String system;
    public String client;
    public String params;

    /*
     * Attributes and parameters, loaded on demand
     */
    private Attributes attributes = null;
    private TaskParameters parameters = null;

    /*
     * Constructor
     */
    public Task(int id, int type, String username, String system, String client, String params) {
        this.id = id;
        this.type = type;
        this.username = username;
        this.system = system;
        this.client = client;
        this.params = params;
    }

    /*
     * Entry point
     */
    public static void main(String[] args) {
        Arguments arguments = Arguments.handle(args);
        // Only echoes the raw arguments for the log; the task id comes from the parsed Arguments.
        System.out.println("Got: " + String.join("|", args));
        // getById returns null when no row matches or the query fails; that ends as a failure.
        Task task = Task.getById(arguments.getInt("taskid"));
        boolean success = task != null && TaskHandler.handle(task);
        DB.close();
        // The exit code tells the caller the outcome: 0 for success, 2 for a partial result.
        if (success) {
            Log.log("Task successfully completed.");
            System.out.println("Task successfully completed.");
            Log.close();
            System.exit(0);
        } else {
            Log.log("Task partially completed.");
            System.out.println("Task partially completed.");
            Log.close();
            System.exit(2);
        }
    }

    /*
     * Initiates the Task class with info from the database. Loads static data
     * for the task execution.
     */
    public static Task getById(int task_id) {
        Task newTask = null;
        // The id is concatenated into the SQL text. If the query returns more than one row, the
        // last row wins.
        ResultSet rs = DB.getData("SELECT `type`, `user`, `system`, `client`, `params` FROM queue_task WHERE id = " + task_id);
        try {
            while (rs.next()) {
                newTask = new Task(task_id, rs.getInt("type"), rs.getString("user"), rs.getString("system"), rs.getString("client"),
                        rs.getString("params"));
            }
            rs.close();
        } catch (Exception e) {
            Log.log("Failed to create task in Task.getById(task_id)");
            Log.logException(e);
        }
        return newTask;
    }

    /*
     * Returns the dynamic attributes of the class and saves it to reference
     */
    public Attributes getAttributes() {
        // The attributes are reloaded from the database on every call rather than taken from the
        // cached field, so each setter starts from the current stored JSON.
        attributes = Attributes.get(id);
        return attributes;
    }

    public void setName(String name) {
        this.getAttributes().setName(name);
    }

    public void setStatusDetails(String status) {
        this.getAttributes().setStatus(status);
    }

    public void setStatus(int status) {
        // The status is read from the params text loaded at construction, not from the status
        // column, so it can be stale. It is only logged.
        int currentStatus = this.getParameters().getInt("status");
        Log.log("Current status of task is " + currentStatus + ". Setting status " + status + ".");
        PreparedStatement ps = DB.prepareStatement("UPDATE queue_task SET `status` = ? WHERE `id` = " + this.id);
        try {
            ps.setInt(1, status);
            ps.executeUpdate();
        } catch (Exception e) {
            Log.log("cn.rallalin.setStatus FAILED!");
            Log.logException(e);
        }
    }

    /*
     * Returns the parameters of the task and saves them to reference
     */
    public TaskParameters getParameters() {
        // The parameters are parsed once per Task and cached; later changes to the params field
        // are not seen.
        if (parameters == null) {
            this.parameters = new TaskParameters(this.params);
        }
        return this.parameters;
    }

    /*
     * Returns the path to the execution string that is separateable.
     */
    public String getExecutionPath() {
        /*
         * Generates the base path to the execution of the particular task.
         */
        switch (this.type) {
            case TaskType.AC_DASHBOARD_REPORTXTAB:
                return "bla abla blabl abl";
            case TaskType.AC_DASHBOARD_DATA:
                return "bla ablablab labla";

            // Unknown types return a message instead of throwing, so callers get a string that
            // cannot be executed.
            default:
                return "NO EXECUTION DEFINED FOR TASK TYPE '" + this.type + "' IN CLASS Task.";
        }
    }
}
