/*
 * Reads preventive check violations for one handle from the table that PreventiveCheckLog names
 * for a system and client, either as one aggregated summary or as one object per row. Both lookups
 * keep a static prepared statement together with the table name it was prepared for. The private
 * constructor turns null fields into empty strings and shortens long risk, user and approver texts
 * to 1000 characters plus "...". It also rewrites comma-separated user and approver lists with ",
 * " after passing them through Utils.unique.
 */
package ac.report.tools;

import ac.report.PreventiveCheckLog;
import ac.risk.Risk;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class PreventiveCheckDetails {

  public final String risk_ids;
  public final String risks;
  public final String usernames;
  public final String approvers;
  /**
   * Only getPreventiveCheckDetails sets this, from the approved column; summary objects keep
   * false.
   */
  public boolean approved = false;

  private PreventiveCheckDetails(String risk_ids, String risks, String usernames, String approvers) {
    risk_ids = risk_ids == null ? "" : risk_ids;
    risks = risks == null ? "" : risks;
    usernames = usernames == null ? "" : usernames;
    approvers = approvers == null ? "" : approvers;
    // risk_ids is stored without splitting or shortening, unlike the other three fields.
    this.risk_ids = risk_ids;
    // A 1200-character risks text is stored as its first 1000 characters followed by "...", 1003
    // characters in all.
    if (risks.length() > 1000) this.risks = risks.substring(0, 1000) + "...";
    else this.risks = risks;
    if (approvers.length() > 0) {
      String[] approverNames = approvers.split(",");
      String approverString = String.join(", ", Utils.unique(approverNames));
      if (approverString.length() > 1000) this.approvers = approverString.substring(0, 1000) + "...";
      else this.approvers = approverString;
    } else this.approvers = approvers;
    if (usernames.length() > 0) {
      String[] users = usernames.split(",");
      String userString = String.join(", ", Utils.unique(users));
      if (userString.length() > 1000) userString = userString.substring(0, 1000) + "...";
      this.usernames = userString;
    } else this.usernames = usernames;
  }

  /**
   * Prepared again whenever the system and client give another table than the last call's.
   */
  private static PreparedStatement PC_SUMMARY = null;
  private static String PC_SUMMARY_TABLE = null;

  public static PreventiveCheckDetails getPreventiveCheckDetailsSummary(
      String handle, String system, String client) {
    // Returned unchanged, with all four fields empty, when the query yields no row or throws.
    PreventiveCheckDetails pcd = new PreventiveCheckDetails("", "", "", "");
    String violationTable = PreventiveCheckLog.getTablenameViolation(system, client);
    if (PC_SUMMARY == null || !violationTable.equals(PC_SUMMARY_TABLE)) {
      PC_SUMMARY_TABLE = violationTable;
      PC_SUMMARY =
          DB.prepareStatement(
              "SELECT GROUP_CONCAT(rule_id) AS risk_ids, GROUP_CONCAT(rule_name) AS risks, GROUP_CONCAT(username) AS usernames, GROUP_CONCAT(approver) AS approvers \nFROM "
                  + violationTable
                  + " WHERE handle = ?;");
    }
    try {
      PC_SUMMARY.setString(1, handle);
      ResultSet rs = PC_SUMMARY.executeQuery();
      // GROUP_CONCAT without GROUP BY folds all rows of the handle into a single row; if more rows
      // came back, the last one would win.
      while (rs.next()) {

        String risk_ids = rs.getString(1);
        String risks = rs.getString(2);
        String users = rs.getString(3);
        String approvers = rs.getString(4);
        pcd =
            new PreventiveCheckDetails(
                risk_ids,
                risks,
                users == null ? "" : users.equals("dummy") ? "" : users,
                approvers);
      }
      rs.close();
    } catch (SQLException e) {
      Log.log("Trouble getting summary details for handle: " + handle);
      Log.logException(e);
    }
    return pcd;
  }

  private static PreparedStatement PC_DETAILS = null;
  private static String PC_DETAILS_TABLE = null;

  public static PreventiveCheckDetails[] getPreventiveCheckDetails(
      String handle, String system, String client) {
    ArrayList<PreventiveCheckDetails> pcds = new ArrayList<>();
    String violationTable = PreventiveCheckLog.getTablenameViolation(system, client);
    // Same reuse rule as the summary statement: the statement is prepared again only when the
    // table name differs from the one it was built for.
    if (PC_DETAILS == null || !violationTable.equals(PC_DETAILS_TABLE)) {
      PC_DETAILS_TABLE = violationTable;
      PC_DETAILS =
          DB.prepareStatement(
              "SELECT rule_id, rule_name, username, approver, approved \nFROM "
                  + violationTable
                  + " WHERE handle = ?;");
    }
    try {
      PC_DETAILS.setString(1, handle);
      ResultSet rs = PC_DETAILS.executeQuery();
      while (rs.next()) {

        // getString is used to detect SQL NULL, because getInt returns 0 for it. A NULL rule id
        // becomes an empty string; any other id goes through Risk.formatId.
        String risk_id = rs.getString(1) != null ? Risk.formatId(rs.getInt(1)) : "";
        String risk = rs.getString(2);
        String user = rs.getString(3);
        String approver = rs.getString(4);
        PreventiveCheckDetails pcd =
            new PreventiveCheckDetails(
                risk_id,
                risk,
                user == null ? "" : user.equals("dummy") ? "" : user,
                approver);
        pcd.approved = rs.getBoolean(5);
        pcds.add(pcd);
      }
      rs.close();
    } catch (SQLException e) {
      Log.log("Trouble getting details for handle: " + handle);
      Log.logException(e);
    }
    // Returns an empty array, not null, when no row matched.
    return pcds.toArray(new PreventiveCheckDetails[0]);
  }
}
