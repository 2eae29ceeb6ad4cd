/*
 * Command-line report that writes every sod_workflow row of one system and client into a
 * single-sheet spreadsheet, newest first. main parses the arguments and hands off to createFile.
 * createFile prepares the legacy-user query, runs the query from getStatement and turns each
 * result row into one spreadsheet line. A row with a positive violation_id counts as legacy, and
 * its users and roles come from the legacy violation table instead of the assignments JSON. An
 * exception that escapes a cell helper drops only that row.
 */
package ac.report;

import ac.dashboard.ViolationLegacy;
import ac.risk.Risk;

import cn.Arguments;
import cn.DB;
import cn.Log;
import cn.Role;
import cn.TaskParameters;
import cn.Translator;
import cn.Utils;
import cn.fendalix.Spreadsheet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrentWorkflows {

   /**
    * Prepared in createFile for the legacy table of the current system and client, then reused by
    * getLegacyUser for every legacy row. createFile must therefore set it before any row is read.
    */
   private static PreparedStatement PS_GETLEGACYUSER;

   public static void main(String[] args) {
      Arguments myArgs = Arguments.handle(args);
      String system = myArgs.get("system");
      String client = myArgs.get("client");
      String filename = myArgs.get("filename");
      String rawfilter = myArgs.get("filter");
      // The filter argument arrives URL-encoded, and its "filter" entry is later pasted into the
      // SQL text by getStatement.
      TaskParameters filters = new TaskParameters(Utils.decodeUrlValue(rawfilter));
      String filter = filters.getString("filter");
      Log.log("Starting current workflows report for " + system + " / " + client + " " + filename + " with the params " + filters.toString());

      Translator translator = Translator.getInstance(myArgs.get("language"));
      createFile(system, client, filter, filename, translator);

      Log.log("Ending current workflows report for " + system + " / " + client + " " + filename);
      DB.close();
      Log.close();
   }

   private static void createFile(String system, String client, String filter, String filename, Translator translator) {
      // The order here must match the order of excelLine below, one value per column.
      String[] headers = { "Timestamp",
                           "Admin",
                           "Users",
                           "Approvers",
                           "Roles",
                           "Legacy",
                           "Status",
                           "Comments" };
      String legacyTable = ViolationLegacy.getLegacyTableName(system, client);
      // The table name goes into the text because it cannot be a bind parameter; only the
      // violation id is bound.
      PS_GETLEGACYUSER = DB.prepareStatement("""
            SELECT um_user.user, um_user.first_name, um_user.last_name FROM `%s`
            LEFT JOIN um_user ON um_user.id = %s.user_id
            WHERE %s.id = ?;
            """.formatted(legacyTable, legacyTable, legacyTable));

      Spreadsheet excel = new Spreadsheet(translator);
      excel.addSheet("Data");
      excel.writeHeaders(headers);
      String statement = getStatement(system, client, filter);
      Log.log("Getting data from:\n" + statement);
      // Counted before each row is processed, so log messages give the 1-based position of the
      // failing row or of the last row reached.
      int rowNumber = 0;
      try (PreparedStatement ps = DB.prepareStatement(statement)) {
         // Parameters 1 and 2 match the system and client placeholders in getStatement's WHERE
         // clause.
         ps.setString(1, system);
         ps.setString(2, client);
         ResultSet rs = ps.executeQuery();
         while (rs.next()) {
            rowNumber++;
            try {
               String assignments_json = rs.getString("assignments_json");
               // JDBC getInt gives 0 for a NULL violation_id, so workflows without a legacy
               // violation take the JSON branches.
               int legacyId = rs.getInt("violation_id");
               String[] excelLine = new String[] {
                     rs.getString("timestamp"),
                     rs.getString("admin"),
                     legacyId > 0 ? getLegacyUser(legacyId) : extractUsers(assignments_json),
                     extractApprovers(rs.getString("approval_details")),
                     legacyId > 0 ? getLegacyRoles(legacyId, system, client) : extractRoles(assignments_json),
                     legacyId > 0 ? translator.getText("Yes") : translator.getText("No"),
                     translator.getText(Utils.titleCase(rs.getString("status"))),
                     rs.getString("approvalText"),
               };
               excel.writeRow(excelLine);
            } catch (Exception e) {
               // A bad JSON value or failed lookup loses just this line, and the loop goes on with
               // the next row.
               Log.log("CurrentWorkflows failed writing report entry " + rowNumber + ".");
               Log.logException(e);
            }
         }
      } catch (Exception e) {
         Log.log("CurrentWorkflows failed reading the workflows after entry " + rowNumber + ".");
         Log.logException(e);
      }

      Log.log("documents.ac.CurrentWorkflows Adding autofilter");
      // Autofilter, column sizing and saving run even when reading stopped early, so a partial
      // report is still written.
      excel.addAutoFilter(headers.length);
      Log.log("documents.ac.CurrentWorkflows Autosize columns");
      excel.autoSizeAllColumns(headers.length);
      excel.save(filename);
   }

   /**
    * The first %s sets the GROUP_CONCAT separator to the platform line separator, which puts each
    * "user: comment" approval on its own line in the Comments cell. The second %s inserts the
    * filter text verbatim just before GROUP BY, so it has to continue the WHERE clause, such as an
    * AND condition. Grouping by handle collapses the approval join to one row per workflow.
    */
   private static String getStatement(String system, String client, String filter) {
      return """
   	SELECT DISTINCT sod_workflow.handle,
   			sod_workflow.violation_id,
   			sod_workflow.created as timestamp,
   			sod_workflow.admin,
   			sod_workflow.status,
   			sod_preventive_check.assignments_json,
   			sod_workflow.approval_details,
         		GROUP_CONCAT(CONCAT(sod_workflow_approval.user, ': ', sod_workflow_approval.comment) SEPARATOR '%s')  AS approvalText
   	   FROM sod_workflow
   		LEFT JOIN sod_preventive_check ON sod_workflow.handle = sod_preventive_check.handle
   	  	LEFT JOIN sod_workflow_approval ON sod_workflow.handle = sod_workflow_approval.handle
     		WHERE sod_workflow.system = ? AND sod_workflow.client = ?
     		%s
   	GROUP BY sod_workflow.handle
   	ORDER BY sod_workflow.created DESC
   """.formatted(System.lineSeparator(), filter);
   }

   /**
    * Builds "first last user", or "last user" when the first name is empty; for example first A,
    * last B, user u1 gives "A B u1". If several rows match, the last one wins. A null first name
    * throws, for example when the LEFT JOIN finds no user. The catch then logs it and returns
    * whatever was built before.
    */
   private static String getLegacyUser(int legacyId) {
      String usernameData = "";
      try {
         PS_GETLEGACYUSER.setInt(1, legacyId);
         ResultSet rs = PS_GETLEGACYUSER.executeQuery();
         while (rs.next()) {
            String first_name = rs.getString("first_name");
            String last_name = rs.getString("last_name");
            String username = rs.getString("user");
            if (first_name.length() > 0) {
               usernameData = first_name + " " + last_name + " " + username;
            } else {
               usernameData = last_name + " " + username;
            }
         }
         rs.close();
      } catch (Exception e) {
         Log.log("Failed to get user data from legacy id: " + legacyId);
         Log.logException(e);
      }
      return usernameData;
   }

   /**
    * For each assignment, looks up the display name by username, system and client, one query
    * each, and puts it before the username, e.g. "A B u1". MySQL CONCAT gives NULL when a name
    * part is NULL. In that case, and on no match or a failed lookup, only the username is kept. A
    * null column gives an empty cell, and malformed JSON is not caught here, so it drops the row.
    */
   private static String extractUsers(String assignments_json) {
      ArrayList<String> extracted = new ArrayList<>();
      if (assignments_json != null) {
         JSONArray assignments = new JSONArray(assignments_json);
         for (int i = 0; i < assignments.length(); i++) {
            JSONObject user = assignments.getJSONObject(i).getJSONObject("user");
            StringBuilder sb = new StringBuilder(user.getString("username"));
            String fullname = null;
            try (PreparedStatement ps = DB.prepareStatement("SELECT CONCAT(first_name, ' ', last_name, ' ') AS name FROM um_user WHERE user = ? AND `system` = ? AND `client` = ?;")) {
               ps.setString(1, user.getString("username"));
               ps.setString(2, user.getString("system"));
               ps.setString(3, user.getString("client"));
               try (ResultSet nameRs = ps.executeQuery()) {
                  if (nameRs.next()) {
                     fullname = nameRs.getString("name");
                  }
               }
            } catch (Exception e) {
               Log.logException(e);
            }
            if (fullname != null){
               // The SQL adds a trailing space, and trim removes it before one separating space is
               // inserted.
               fullname = fullname.trim();
               sb.insert(0, fullname + " ");
            } 
            extracted.add(sb.toString());
         }
      }

      return String.join(", ", Utils.unique(extracted.toArray(Utils.EMPTYSTRINGARRAY)));
   }

   /**
    * Each approval entry holds an "approvers" array, and each approver becomes "text user
    * (system/client) [substitute]", e.g. "Lead u1 (S/100) [u2]". approverText, system and client
    * are required; a missing one throws out of this method and drops the row.
    */
   private static String extractApprovers(String approval_details) {
      ArrayList<String> extracted = new ArrayList<>();
      if (approval_details != null) {
         JSONArray data = new JSONArray(approval_details);
         for (int i = 0; i < data.length(); i++) {
            JSONObject jo = data.getJSONObject(i);
            JSONArray approvers = jo.getJSONArray("approvers");
            for (int j = 0; j < approvers.length(); j++) {
               StringBuilder sb = new StringBuilder();
               JSONObject approver = approvers.getJSONObject(j);
               sb.append(approver.get("approverText"));
               // getString throws when the key is missing or not a string, so the empty catch
               // makes the username optional; the same pattern below does this for the substitute.
               try{
                  if (approver.getString("username") != null) {
                     sb.append(" ");
                     sb.append(approver.get("username"));
                  }
               }catch (Exception e){
               }
               sb.append(" ");
               sb.append("(" + approver.getString("system") + "/" + approver.getString("client") + ")");
               try{
                  if(approver.getString("substitute") != null){
                     sb.append(" ");
                     sb.append("[" + approver.getString("substitute") + "]");
                  }
               }catch (Exception e){
               }

               extracted.add(sb.toString());
            }
         }
      }

      return String.join(", ", Utils.unique(extracted.toArray(Utils.EMPTYSTRINGARRAY)));
   }

   /**
    * Reads the causes JSON and risk id of the legacy violation and walks the cause shape that
    * matches the risk type. Each role is named, with its composite appended in parentheses when
    * c_id is positive, e.g. "R1(C1)". A missing causes value or an unhandled risk type gives an
    * empty cell.
    */
   private static String getLegacyRoles(int legacyId, String system, String client) {
      ArrayList<String> extracted = new ArrayList<>();
      String table = ViolationLegacy.getLegacyTableName(system, client);
      String causes_json = DB.getOne("SELECT causes FROM `" + table + "` WHERE id = " + legacyId);
      if (causes_json == null) {
         return "";
      }
      int risk_id = DB.getOneInt("SELECT risk_id FROM `" + table + "` WHERE id = " + legacyId);
      Risk risk = Risk.getById(risk_id);
      // Parsing happens outside the try, so causes that are not a JSON array throw out of this
      // method and drop the row.
      JSONArray fullCauses = new JSONArray(causes_json);
      try {
         // Arrow cases do not fall through, so each type runs only its own loop.
         switch (risk.type) {
            case "crit_role", "sod_role2" -> {
               for (int i = 0; i < fullCauses.length(); i++) {
                  JSONArray roles = fullCauses.getJSONArray(i);
                  for (int j = 0; j < roles.length(); j++) {
                     JSONObject role = roles.getJSONObject(j);
                     String rolename = Role.getRolenameFromId(role.getInt("r_id"));
                     if (role.getInt("c_id") > 0) {
                        rolename = rolename + "(" + Role.getRolenameFromId(role.getInt("c_id")) + ")";
                     }
                     extracted.add(rolename);
                  }
               }
            }
            case "crit_tcode" -> {
               for (int i = 0; i < fullCauses.length(); i++) {
                  JSONObject entry = fullCauses.getJSONObject(i);
                  JSONArray roles = entry.getJSONArray("role");
                  for (int j = 0; j < roles.length(); j++) {
                     JSONObject role = roles.getJSONObject(j);
                     String rolename = Role.getRolenameFromId(role.getInt("r_id"));
                     if (role.getInt("c_id") > 0) {
                        rolename = rolename + "(" + Role.getRolenameFromId(role.getInt("c_id")) + ")";
                     }
                     extracted.add(rolename);
                  }
               }
            }
            // Unlike RoleExtractor, every act here must carry a "role" array; an act without one
            // throws, and the whole cell falls back to empty.
            case "sod_func" -> {
               for (int i = 0; i < fullCauses.length(); i++) {
                  JSONObject entry = fullCauses.getJSONObject(i);
                  JSONArray acts = entry.getJSONArray("acts");
                  for (int actIndex = 0; actIndex < acts.length(); actIndex++) {
                     JSONObject act = acts.getJSONObject(actIndex);
                     JSONArray roles = act.getJSONArray("role");
                     for (int j = 0; j < roles.length(); j++) {
                        JSONObject role = roles.getJSONObject(j);
                        String rolename = Role.getRolenameFromId(role.getInt("r_id"));
                        if (role.getInt("c_id") > 0) {
                           rolename = rolename + "(" + Role.getRolenameFromId(role.getInt("c_id")) + ")";
                        }
                        extracted.add(rolename);
                     }
                  }
               }
            }
            default -> {
            }
         }
      } catch (Exception e) {
         // Any failure discards the names collected so far and returns an empty string instead of
         // a partial list.
         Log.log("Failed to get role data from legacy id: " + legacyId + " type: " + risk.type);
         Log.logException(e);
         return "";
      }

      return String.join(", ", Utils.unique(extracted.toArray(Utils.EMPTYSTRINGARRAY)));
   }

   /**
    * Takes the "role" string of every entry in each assignment's "roles" array; unlike the legacy
    * path, no composite is shown.
    */
   private static String extractRoles(String assignments_json) {
      ArrayList<String> extracted = new ArrayList<>();
      if (assignments_json != null) {
         JSONArray assignments = new JSONArray(assignments_json);
         for (int i = 0; i < assignments.length(); i++) {
            JSONArray roles = assignments.getJSONObject(i).getJSONArray("roles");
            for (int j = 0; j < roles.length(); j++) {
               extracted.add(roles.getJSONObject(j).getString("role"));
            }
         }
      }

      return String.join(", ", Utils.unique(extracted.toArray(Utils.EMPTYSTRINGARRAY)));
   }

}
