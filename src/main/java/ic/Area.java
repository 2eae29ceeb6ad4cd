/*
 * Loads one area as seen from one control. A single parameterized query joins the control-area
 * link with the area's own row, its per-control extra information and its system location text.
 * Three grouped subqueries collect the ids of executers, approvers and mitigators.
 * getByControlAreaId binds both ids and maps the row through the private constructor, which turns
 * the three comma-joined id lists into int arrays. The statement is prepared once when the class
 * is initialized and is shared by every lookup.
 */
package ic;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Fields are package-private and are filled only by the constructor.
 */
class Area {
    int id;
    int system_location_id;
    String system;
    String client;
    String name;
    String description;
    String information;
    String system_location_text;
    /**
     * Each array comes from one of the three subqueries; the order of ids follows GROUP_CONCAT,
     * which has no ORDER BY here.
     */
    int[] executer_ids;
    int[] approver_ids;
    int[] mitigator_ids;

    /**
     * Returns null when no row matches or the query throws; if several rows match, the last one
     * read is the one returned.
     */
    static Area getByControlAreaId(int control_id, int area_id) {
        Area area = null;
        try {
            ps_Control_Area.setInt(1, control_id);
            ps_Control_Area.setInt(2, area_id);
            ResultSet rs = ps_Control_Area.executeQuery();

            while (rs.next()) {
                // All joins are LEFT JOINs, so a link without extra information still yields a
                // row. Its system_location_id then reads as 0, because getInt maps SQL NULL to 0,
                // and the joined text columns read as null.
                area = new Area(
                    area_id,
                    rs.getInt("system_location_id"),
                    rs.getString("system"),
                    rs.getString("client"),
                    rs.getString("name"),
                    rs.getString("description"),
                    rs.getString("information"),
                    rs.getString("system_location_text"),
                    rs.getString("executer_ids"),
                    rs.getString("approver_ids"),
                    rs.getString("mitigator_ids")
                );
            }
            rs.close();
        } catch (SQLException e) {
            Log.log("ic.Area getByControlAreaId FAILED!");
            Log.logException(e);
        }
        return area;
    }

    private Area(
        int id, 
        int system_location_id, 
        String system,
        String client,
        String name, 
        String description, 
        String information, 
        String system_location_text,
        String executer_ids, 
        String approver_ids,
        String mitigator_ids
    ) {
        this.id = id;
        this.system_location_id = system_location_id;
        this.system = system;
        this.client = client;
        this.name = name;
        this.description = description;
        this.information = information;
        this.system_location_text = system_location_text;
        // GROUP_CONCAT returns NULL when a subquery matches no rows, so these strings may be null
        // when they reach Utils.getIdsFromString.
        this.executer_ids = Utils.getIdsFromString(executer_ids);
        this.approver_ids = Utils.getIdsFromString(approver_ids);
        this.mitigator_ids = Utils.getIdsFromString(mitigator_ids);
    }

    /**
     * Assigned during class initialization, before getByControlAreaId can run; the first
     * placeholder is the control id and the second is the area id.
     */
    private static final PreparedStatement ps_Control_Area = DB.prepareStatement("SELECT " +
            "\tic_control_area.control_id, " +
            "\tic_control_area.area_id, " +
            "\tic_system_location.text AS system_location_text, " +
            "\tic_area_extrainformation.system_location_id, " +
            "\tic_area_extrainformation.information, " +
            "\tic_area.*, \n" +
            "\t(SELECT GROUP_CONCAT(approver_id)  FROM ic_control_executer WHERE ic_control_executer.control_id = ic_control_area.control_id AND ic_control_executer.area_id = ic_control_area.area_id) AS executer_ids, \n" +
            "\t(SELECT GROUP_CONCAT(approver_id)  FROM ic_control_approver WHERE ic_control_approver.control_id = ic_control_area.control_id AND ic_control_approver.area_id = ic_control_area.area_id) AS approver_ids, \n" +
            "\t(SELECT GROUP_CONCAT(approver_id)  FROM ic_control_mitigator WHERE ic_control_mitigator.control_id = ic_control_area.control_id AND ic_control_mitigator.area_id = ic_control_area.area_id) AS mitigator_ids \n" +
            "FROM ic_control_area \n" +
            "LEFT JOIN ic_area_extrainformation ON " +
            "\tic_area_extrainformation.control_id = ic_control_area.control_id AND " +
            "\tic_area_extrainformation.area_id = ic_control_area.area_id \n" +
            "LEFT JOIN ic_area ON ic_area.id = ic_control_area.area_id \n" +
            "LEFT JOIN ic_system_location ON ic_system_location.id = ic_area_extrainformation.system_location_id \n" +
            "WHERE ic_control_area.control_id = ? AND ic_control_area.area_id = ?;");
}
