/*
 * Holds a task's attributes as one JSON object read from the attributes column of its queue_task
 * row, and writes the whole object back after every change. Callers get an instance through get,
 * which runs a select statement shared by all instances. Each setter puts one key and calls save,
 * which reuses an update statement prepared once per instance with the task id fixed in its SQL.
 * The getters read only from the in-memory copy.
 */
package cn.rallalin;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * CLASS USED TO INSTANTIATE THE ATTRIBUTES VALUES OF THE TASK OBJECT
 */

public class Attributes {

    /*
     * Constants
     */
    private static final String REPORTFILENAME = "reportFilename";
    private static final String STATUS = "detailedStatus";
    private static final String NAME = "name";
    private static final String JPID = "jpid";

    /*
     * Parameters
     */
    private JSONObject attributes;
    private int task_id;
    /**
     * Shared by all instances and prepared on the first call to get; the id parameter is rebound
     * on each call.
     */
    private static PreparedStatement loadAttributes = null;

    /*
     * Loads the attributes of the task with the given id from the database.
     */
    public static Attributes get(int id) {
        if (loadAttributes == null) {
            loadAttributes = DB.prepareStatement("SELECT attributes FROM queue_task WHERE `id` = ?;");
        }
        try {
            loadAttributes.setInt(1, id);
        } catch (SQLException e) {
            Log.log("cn.Task getAttributes() FAILED at getting attributes.");
            Log.logException(e);
        }
        // The constructor parses the single value the query returns, so this instance reflects the
        // row at the time of this call and does not see later database changes.
        return new Attributes(DB.preparedStatementGetOne(loadAttributes), id);
    }

    /*
     * Constructor. Parses the attribute data read from the database
     */
    private Attributes(String data, int task_id) {
        Log.debug("cn.rallalin.Attributes\n" + data);
        this.task_id = task_id;
        attributes = new JSONObject(data);
    }

    /*
     * Saves the detailed status
     */
    void setStatus(String currentStatus) {
        attributes.put(Attributes.STATUS, currentStatus);
        save();
    }

    public void setName(String name) {
        attributes.put(Attributes.NAME, name);
        save();
    }

    public void setJpid(long jpid) {
        attributes.put(Attributes.JPID, jpid);
        save();
    }

    public void setReportFilename(String filename) {
        attributes.put(Attributes.REPORTFILENAME, filename);
        save();
    }

    /**
     * Prepared on this instance's first save, so the id written into its SQL is the task id this
     * instance was built with.
     */
    private PreparedStatement PS_saveAttributes = null;

    private void save() {
        if (PS_saveAttributes == null) {
            PS_saveAttributes = DB.prepareStatement("UPDATE queue_task SET `attributes` = ? WHERE `id` = " + task_id);
        }
        try {
            // The full JSON text replaces the stored column, so any keys changed in the database
            // since loading are overwritten by this copy.
            PS_saveAttributes.setString(1, attributes.toString());
            PS_saveAttributes.executeUpdate();
        } catch (Exception e) {
            Log.log("cn.rallalin.Attributes.save FAILED!");
            Log.logException(e);
        }
    }

    /*
     * Checks if the property is set in the attributes.
     */
    private boolean isSet(String property) {
        return attributes.has(property);
    }

    /*
     * Returns a string from the property
     */
    public String getString(String property) {
        // Yields null both when the key is absent and when its value cannot be read as a string.
        if (isSet(property)) {
            try {
                return attributes.getString(property);
            } catch (Exception e) {
                Log.log("cn.rallalin.Attributes cannot find string " + property);
                return null;
            }
        }
        return null;
    }

    public int getInt(String property) {
        try {
            // Returns -1 when the key is missing or its value cannot be read as an int; for
            // example, {"jpid":"abc"} gives -1 for jpid.
            return attributes.getInt(property);
        } catch (JSONException e) {
            return -1;
        }

    }

}
