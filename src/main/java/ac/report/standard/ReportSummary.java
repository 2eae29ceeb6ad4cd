/*
 * Writes one CSV row per violation of a user or role, with the risk details first and a summary of
 * the roles, composites, functionalities, transaction codes and org levels behind them.
 * violationFound is the entry point: it reports progress, hands the violations to handleViolations
 * and adds the time taken to timeSpentWriting. handleViolations fills report.currentLine for each
 * violation and flushes it with output(). For user reports it caches the summary columns in
 * lastViolations under CURRENT_HASH, so a following user with the same hash skips handleViolation.
 * handleViolation builds those columns in static scratch lists that every call shares.
 */
package ac.report.standard;

import ac.analysis.AnalysisUser;
import ac.analysis.AuthObject;
import ac.analysis.Authorization;
import ac.analysis.AuthorizationEntry;
import ac.report.RiskOutputHelper;
import ac.report.tools.Settings;
import ac.risk.Risk;
import ac.risk.ViolatingAuthorizationEntry;
import ac.risk.ViolatingRole;
import ac.risk.ViolatingTcodeEntry;
import ac.risk.Violation;

import cn.Log;
import cn.Utils;
import cn.fendalix.CSVline;
import cn.rallalin.Task;

import java.util.ArrayList;

/**
 * Piecing together the report for a user with one line as summary.
 */
class ReportSummary extends Report {

  ReportSummary(Task task, Settings params) {
    super(task, params);
  }

  @Override
  public final boolean violationFound(AnalysisUser user, final Violation[] violations) {
    // Stays true when there are no violations, so the report goes on and nothing is timed or
    // written.
    boolean continueReport = true;
    if (violations.length > 0) {
      long startTime = System.nanoTime();

      task.setStatusDetails(
          translator.getText(
              "{1} has {2} in {3} roles",
              new String[] {user.username, "" + violations.length, "" + user.roles.length}));

      continueReport = handleViolations(this, user, violations);
      // Only the status update and the time spent inside handleViolations count toward
      // timeSpentWriting.
      this.timeSpentWriting += System.nanoTime() - startTime;
    }
    // when an early return is required it happens in the handleViolations method
    return continueReport;
  }

  /**
   * Summary columns for the hash in CURRENT_HASH, one CSV-formatted array per violation, stored in
   * the order written and read back by index for the next user with the same hash.
   */
  private static final ArrayList<String[]> lastViolations = new ArrayList<>();

  private static final boolean handleViolations(ReportSummary report, AnalysisUser user, final Violation[] violations) {
    if (report.params.isUserReport()) {
      String[] userinfo = ReportHelper.getUserInfo(user, report.translator, report.params);
      // The cache is read by position, so a user with an equal hash must bring the same violations
      // in the same order as the user that filled it. The risk, user and approval columns are
      // still built fresh because they depend on this user.
      if (CURRENT_HASH.contentEquals(user.hash)) {
        // same hash as the previous user: reuse the cached violation details
        for (int i = 0; i < violations.length; i++) {
          report.currentNo++;
          report.currentLine.addFormatted(ReportHelper.getRiskInfo(violations[i], report.translator, report.params));
          report.currentLine.addFormatted(userinfo);

          if (report.params.getBoolean("showUserApprovedForRisk"))
            report.currentLine.add(
                Risk.isUserApprovedForRisk(violations[i].risk.id, user)
                    ? report.translator.getText("Approved")
                    : report.translator.getText("Not approved"));

          // These arrays were passed through formatCSVcontent when they were stored, so they are
          // added without further work.
          report.currentLine.addFormatted(lastViolations.get(i));
          if (!report.output()) {
            Log.log("Returning false on buffered output on " + user.toString());
            return false;
          }
        }
      } else {
        // A new hash resets the cache before it is refilled below, so the cache only ever holds
        // the rows of one hash.
        CURRENT_HASH = user.hash;
        lastViolations.clear();
        for (Violation violation : violations) {
          report.currentNo++;
          report.currentLine.addFormatted(ReportHelper.getRiskInfo(violation, report.translator, report.params));
          report.currentLine.addFormatted(userinfo);
          if (report.params.getBoolean("showUserApprovedForRisk"))
            report.currentLine.add(
                Risk.isUserApprovedForRisk(violation.risk.id, user)
                    ? report.translator.getText("Approved")
                    : report.translator.getText("Not approved"));

          String[] contentLine = handleViolation(report, violation);
          // Formatting in place means the array stored in lastViolations is already the formatted
          // one, which is why the cached branch can add it unchanged.
          for (int i = 0; i < contentLine.length; i++)
            contentLine[i] = CSVline.formatCSVcontent(contentLine[i]);

          report.currentLine.addFormatted(contentLine);
          lastViolations.add(contentLine);
          // A false from output() stops the loop and makes violationFound end the report. The
          // remaining violations are not written, and the cache for this hash keeps only the rows
          // added so far.
          if (!report.output()) {
            Log.log("Returning false on regular output on " + user.toString());
            return false;
          }
        }
      }
    } else {
      // Role reports get no user info, no approval column and no cache. Their summary columns go
      // in through add, not addFormatted, and are not passed through formatCSVcontent.
      for (Violation violation : violations) {
        report.currentNo++;
        report.currentLine.addFormatted(ReportHelper.getRiskInfo(violation, report.translator, report.params));
        report.currentLine.add(handleViolation(report, violation));
        if (!report.output()) {
          Log.log("Returning false on role report output on " + user.toString());
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Static scratch lists reused by every handleViolation call. Most are cleared at its start,
   * while tempRolenames and tempTcodes are cleared at the group boundaries inside the switch.
   */
  private static final ArrayList<String> rolenames = new ArrayList<>();
  private static final ArrayList<String> tempRolenames = new ArrayList<>();
  private static final ArrayList<String> composites = new ArrayList<>();
  private static final ArrayList<String> roleDescrp = new ArrayList<>();
  private static final ArrayList<Integer> roleAssignments = new ArrayList<>();
  private static final ArrayList<String> roleSapStar = new ArrayList<>();
  private static final ArrayList<String> functionalities = new ArrayList<>();
  private static final ArrayList<String> tcodes = new ArrayList<>();
  private static final ArrayList<String> orgLevels = new ArrayList<>();
  private static final ArrayList<String> tempTcodes = new ArrayList<>();
  private static final ArrayList<String> reportContent = new ArrayList<>();

  /**
   * Returns the summary columns in this order: roles and composites (only for the three handled
   * risk type groups), then, in role reports and when enabled, role descriptions, assignments and
   * license values, then functionalities, transaction codes and, with showOrgLevels, org levels.
   * Any other risk type yields no role or composite columns.
   */
  private static final String[] handleViolation(ReportSummary report, Violation violation) {
    reportContent.clear();
    rolenames.clear();
    composites.clear();
    functionalities.clear();
    tcodes.clear();
    roleAssignments.clear();
    roleSapStar.clear();
    roleDescrp.clear();
    orgLevels.clear();

    switch (violation.risk.type) {
      case "sod_func":
        {
          // Each inner array is one group; the codes of its S-object authorizations are gathered
          // here and collapsed into one tcodes element for that group.
          tempTcodes.clear();
          // go through each functionality and collect the details of their authorizations
          for (ViolatingAuthorizationEntry[] vaes : violation.violatingAuthorizationEntries) {
            for (ViolatingAuthorizationEntry vae : vaes) {
              functionalities.add(vae.activity.functionality.getName());
              for (Authorization a : vae.violatingAuthorizations) {
                if (AuthObject.isS_Object(a.object_id)) {
                  // A range gives label(low-high), a single value gives label(low). With low A and
                  // high B the entry ends in (A-B); with an empty high it ends in (A).
                  if (a.high.length() > 0)
                    tempTcodes.add(
                        RiskOutputHelper.getActivityTcode(vae.activity, report.translator)
                            + "("
                            + a.low
                            + "-"
                            + a.high
                            + ")");
                  else
                    tempTcodes.add(RiskOutputHelper.getActivityTcode(vae.activity, report.translator) + "(" + a.low + ")");
                }
                // Computed from the whole entry's authorizations, so the same text is added once
                // for each authorization of the entry.
                if (report.params.getBoolean("showOrgLevels") && vae.violatingEntry.org_lvl_analysis != null) {
                  String org_lvl_fill = RiskOutputHelper.getOrgLevelAuth(vae.violatingEntry.authorizations);
                  if (!Utils.isEmpty(org_lvl_fill)) orgLevels.add(org_lvl_fill);
                }
              }
              // A missing role still adds an entry, shown as the translated "Unknown role".
              rolenames.add(vae.violatingEntry.role == null ? report.translator.getText("Unknown role") : vae.violatingEntry.role.name);
              if (vae.violatingEntry.fromComposite != null) composites.add(vae.violatingEntry.fromComposite.name);

              if (!report.params.isUserReport() && report.params.getBoolean("showRoleDescription"))
                roleDescrp.add(vae.violatingEntry.fromComposite == null ? vae.violatingEntry.role.getDescription() : vae.violatingEntry.fromComposite.getDescription());

              if (!report.params.isUserReport() && report.params.getBoolean("showRoleAssignment"))
                roleAssignments.add(vae.violatingEntry.fromComposite == null ? vae.violatingEntry.role.assignments : vae.violatingEntry.fromComposite.assignments);

              if (!report.params.isUserReport() && report.params.getBoolean("showRoleSapStar"))
                roleSapStar.add(
                    vae.violatingEntry.fromComposite == null
                        ? vae.violatingEntry.role.getSapStarLicense(report.translator)
                        : vae.violatingEntry.fromComposite.getSapStarLicense(report.translator));
            }

            if (tempTcodes.size() > 0) {
              // Codes within a group are joined with commas, and the groups are later joined with
              // " | ", so two groups give a shape like x,y | z.
              tcodes.add(String.join(",", Utils.unique(tempTcodes).toArray(Utils.EMPTYSTRINGARRAY)));
              tempTcodes.clear();
            }
          }
          reportContent.add(String.join(", ", Utils.unique(rolenames)));
          reportContent.add(String.join(", ", Utils.unique(composites)));

          break;
        }
      case "crit_tcode":
        {
          for (ViolatingTcodeEntry vte : violation.causesTcode) {
            for (AuthorizationEntry ae : vte.violatingEntry) {
              rolenames.add(ae.role.name);
              if (ae.fromComposite != null) composites.add(ae.fromComposite.name);
              if (!report.params.isUserReport() && report.params.getBoolean("showRoleDescription"))
                roleDescrp.add(ae.fromComposite == null ? ae.role.getDescription() : ae.fromComposite.getDescription());
              if (!report.params.isUserReport() && report.params.getBoolean("showRoleAssignment"))
                roleAssignments.add(ae.fromComposite == null ? ae.role.assignments : ae.fromComposite.assignments);

              if (!report.params.isUserReport() && report.params.getBoolean("showRoleSapStar"))
                roleSapStar.add(ae.fromComposite == null ? ae.role.getSapStarLicense(report.translator) : ae.fromComposite.getSapStarLicense(report.translator));

              // The value depends only on vte, so each authorization entry adds the same text
              // again before Utils.unique is applied.
              tempTcodes.add(ReportHelper.getViolatingTcodeDetails(vte.violatingAuthorizations));
            }
            if (tempTcodes.size() > 0) {
              // The transaction's low value is followed by the details in brackets: low T with
              // details D gives T(D).
              tcodes.add(vte.tcodeAuthorization.low + "(" + String.join(",", Utils.unique(tempTcodes).toArray(Utils.EMPTYSTRINGARRAY)) + ")");
              tempTcodes.clear();
            }
          }
          reportContent.add(String.join(", ", Utils.unique(rolenames)));
          reportContent.add(String.join(", ", Utils.unique(composites)));

          break;
        }
      case "crit_role":
      case "sod_role2":
        {
          for (ViolatingRole[] vrs : violation.causesRole) {
            // Roles of one group stay together. Groups [R1,R2] and [R3] become R1,R2 | R3 in the
            // roles column, which uses " | " here instead of the ", " used by the other types.
            tempRolenames.clear();
            for (ViolatingRole vr : vrs) {
              if (vr.role != null) tempRolenames.add(vr.role.name);
              if (vr.composite != null) composites.add(vr.composite.name);
              if (!report.params.isUserReport() && report.params.getBoolean("showRoleDescription"))
                roleDescrp.add(vr.composite == null ? vr.role.getDescription() : vr.composite.getDescription());
              if (!report.params.isUserReport() && report.params.getBoolean("showRoleAssignment"))
                roleAssignments.add(vr.composite == null ? vr.role.assignments : vr.composite.assignments);

              if (!report.params.isUserReport() && report.params.getBoolean("showRoleSapStar"))
                roleSapStar.add(vr.composite == null ? vr.role.getSapStarLicense(report.translator) : vr.composite.getSapStarLicense(report.translator));
            }
            if (tempRolenames.size() > 0)
              rolenames.add(String.join(",", Utils.unique(tempRolenames).toArray(Utils.EMPTYSTRINGARRAY)));
          }
          reportContent.add(String.join(" | ", Utils.unique(rolenames)));
          reportContent.add(String.join(", ", Utils.unique(composites)));

          break;
        }
      default:
        break;
    }

    // These checks match the ones inside the loops, so each optional column appears exactly when
    // its list could have been filled.
    if (!report.params.isUserReport() && report.params.getBoolean("showRoleDescription"))
      reportContent.add(String.join(", ", Utils.unique(roleDescrp)));

    if (!report.params.isUserReport() && report.params.getBoolean("showRoleAssignment"))
      reportContent.add(Utils.integerListToString(Utils.unique(roleAssignments)));

    if (!report.params.isUserReport() && report.params.getBoolean("showRoleSapStar"))
      reportContent.add(String.join(", ", Utils.unique(roleSapStar)));

    reportContent.add(String.join(" | ", Utils.unique(functionalities)));
    reportContent.add(String.join(" | ", Utils.unique(tcodes)));

    // Joining and then splitting on ", " breaks entries that hold several values into single
    // values before Utils.unique. The entries "A, B" and "B" give A, B, B. An empty list still
    // adds a column, because splitting the empty string yields one empty value.
    if (report.params.getBoolean("showOrgLevels")) {
      String s = String.join(", ", orgLevels);
      String[] orgLevelValues = s.split(", ");
      orgLevelValues = Utils.unique(orgLevelValues);
      reportContent.add(String.join(", ", orgLevelValues));
    }

    return reportContent.toArray(Utils.EMPTYSTRINGARRAY);
  }
}
