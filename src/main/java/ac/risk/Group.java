/*
 * Loads groups by id from the sod_group table and caches them in a static map. The text form shows
 * the group name followed by the risk type text that Risk.riskTypeLookUp gives for its rule_type.
 */
package ac.risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class Group {

  private static final HashMap<Integer, Group> LoadedGroups = new HashMap<Integer, Group>();

  public final int id;
  public final String name, system, client, rule_type;
  public int span = 0;

  private Group(int id, String name, String system, String client, String rule_type) {
    this.id = id;
    this.name = name;
    this.system = system;
    this.client = client;
    this.rule_type = rule_type;
  }

  @Override
  public String toString() {
    return name + " (" + Risk.riskTypeLookUp(rule_type) + ")";
  }

  private static PreparedStatement LoadGroup = null;

  public static Group getById(int group_id) {
    if (!LoadedGroups.containsKey(group_id)) {
      // The statement is prepared on first use and reused by later lookups.
      if (LoadGroup == null) {
        LoadGroup = DB.prepareStatement("SELECT * FROM sod_group WHERE id = ? ;");
      }
      try {
        LoadGroup.setInt(1, group_id);
        ResultSet rs = LoadGroup.executeQuery();
        // Only the first row is used. When no row exists, nothing is cached, null is returned, and
        // the next call queries again.
        if (rs.next()) {
          Group group = new Group(rs.getInt("id"), rs.getString("name"), rs.getString("system"), rs.getString("client"), rs.getString("rule_type"));
          LoadedGroups.put(group_id, group);
        }
        rs.close();
      } catch (SQLException e) {
        Log.log("ac.Group failed to retrieve group data for " + group_id);
        Log.logException(e);
      }
    }
    return LoadedGroups.get(group_id);
  }
}
