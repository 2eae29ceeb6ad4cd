/*
 * Loads approver records from the sod_approvers table by id and keeps them in a static cache, so
 * an id is only queried again while no row has been found for it. When a record has no email, the
 * constructor fills it in from the SAP user of the same user, system and client. It also builds
 * display strings for lists and notifications and keeps them after the first call.
 */
package ac.risk;

import cn.DB;
import cn.Log;
import cn.SapUser;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class Approver {

  private static final PreparedStatement PS_APPROVER = DB.prepareStatement("SELECT * FROM sod_approvers WHERE id = ?;");
  private static final HashMap<Integer, Approver> LOADED_APPROVERS = new HashMap<Integer, Approver>();

  public static Approver getById(int id) {
    if (!LOADED_APPROVERS.containsKey(id)) {
      try {
        PS_APPROVER.setInt(1, id);
        ResultSet rs = PS_APPROVER.executeQuery();
        while (rs.next()) {
          // If several rows share the id, each one replaces the previous entry, so the last row
          // wins; if there is no row, nothing is cached and getById returns null.
          LOADED_APPROVERS.put(id, new Approver(id, rs.getString("user"), rs.getString("approver"), rs.getString("email"), rs.getString("substitute"),
              rs.getString("system"), rs.getString("client")));
        }
        rs.close();
      } catch (SQLException e) {
        Log.log("ac.Risk.Approver FAILED loading id " + id);
        Log.logException(e);
      }
    }
    return LOADED_APPROVERS.get(id);
  }

  final int id;
  public final String user, approver, email, substitute, system, client;
  private String asString = null;
  private String asNotificationString = null;

  private Approver(int id, String user, String approver, String email, String substitute, String system, String client) {
    this.id = id;
    this.user = user;
    this.approver = approver;
    this.substitute = substitute;
    this.system = system;
    this.client = client;

    // The email from the table takes priority; only an empty one triggers the SapUser lookup.
    if (Utils.isEmpty(email)) {
      SapUser asUser = new SapUser(user, system, client);
      email = asUser.getEmail();
    }
    this.email = email;

  }

  public String toJsonObject() {
    return "{\"username\":\"" + getUser() + "\",\"email\":\"" + email + "\"}";
  }

  @Override
  public String toString() {
    // The built string is cached, but an empty result counts as not cached and is rebuilt on the
    // next call.
    if (Utils.isEmpty(asString)) {
      StringBuilder sb = new StringBuilder(approver);
      if (!Utils.isEmpty(getUser())) {
        sb.append(" ");
        sb.append(getUser());
      }
      if (!Utils.isEmpty(approver)) {
        sb.append(" ");
        sb.append("(");
        sb.append(approver);
        sb.append(")");
      }
      asString = sb.toString();
    }
    return asString;
  }

  /**
   * Creates a string representation for approver in FORMAT: Approver_Name Approver_UserName (approvers_system/approvers_client)
   */
  public String stringFormatNotification() {
    // The part in parentheses shows the approver's system and client, and it is appended only when
    // approver is not empty.
    if (Utils.isEmpty(asNotificationString)) {
      StringBuilder sb = new StringBuilder(approver);
      if (!Utils.isEmpty(getUser())) {
        sb.append(" ");
        sb.append(getUser());
      }
      if (!Utils.isEmpty(approver)) {
        sb.append(" ");
        sb.append("(");
        sb.append(system);
        sb.append("/");
        sb.append(client);
        sb.append(")");
      }
      asNotificationString = sb.toString();
    }
    return asNotificationString;
  }

  public String getUser() {
    return user;
  }

}
