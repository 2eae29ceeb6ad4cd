/*
 * Turns each analysed user's violations into detailed report rows, one row per cause.
 * violationFound is called once per user and hands the work to handleViolations. That method
 * builds a prefix of risk cells, plus user cells and an approval cell in user reports.
 * handleViolation then picks a cause writer by risk type, and the writer appends cause cells to
 * ReportBuffer and ends each row with ReportBuffer.output(). When a user's hash equals the hash
 * last computed, the stored rows in ReportBuffer.data are replayed instead of recomputed. A false
 * from any output call travels back up and stops further reporting.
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
import cn.rallalin.Task;

import um.Usage;

class ReportDetailed extends Report {

    ReportDetailed(Task task, Settings params) {
        super(task, params);
        // Tied to this report in the constructor, before any violation arrives, because every
        // cause row below is written through ReportBuffer.
        ReportBuffer.startReportBuffer(this);
    }

    /**
     * A user with no violations writes nothing and returns true, so reporting goes on. Only the
     * time spent inside handleViolations is added to timeSpentWriting, so the status update is not
     * counted.
     */
    @Override
    public final boolean violationFound(AnalysisUser user, Violation[] violations) {
        boolean continueReport = true;//By default continue reporting

        if (violations.length > 0) {
            long startTime = System.nanoTime();

            task.setStatusDetails(this.translator.getText("{1} has {2} in {3} roles",
                    new String[]{user.username, "" + violations.length, "" + user.roles.length}));

            continueReport = ReportDetailed.handleViolations(this, user, violations);//Write user

            timeSpentWriting += System.nanoTime() - startTime;//Count time spend on writing to CSV
        }
        return continueReport;
    }

    /**
     * User reports prefix each violation with risk cells, user cells and an optional approval
     * cell. Role reports use only the risk cells. Returns false as soon as one row fails to be
     * written, leaving the remaining violations of this user unwritten.
     */
    private static final boolean handleViolations(ReportDetailed report, AnalysisUser user, Violation[] violations) {
        if (report.params.isUserReport()) {
            //User info
            String[] userInfo = ReportHelper.getUserInfo(user, report.translator, report.params);

            // CURRENT_HASH is only updated in the compute branch below. A run of users sharing one
            // hash therefore computes the cause cells for the first user and replays them for the
            // rest, with only the user cells and approval cell rebuilt.
            if (CURRENT_HASH.contentEquals(user.hash)) {
                //If we have buffered the same user before, use the buffered values in stead of recalculating

                for (int v = 0; v < violations.length; v++) {
                    // currentNo advances once per violation, not once per cause row, in both
                    // branches.
                    report.currentNo++;
                    report.currentLine.clear();

                    //risk info
                    report.currentLine.addFormatted(ReportHelper.getRiskInfo(violations[v], report.translator, report.params));

                    report.currentLine.addFormatted(userInfo);

                    // The approval cell follows the user cells, matching the place of the Approved
                    // header after the other user columns.
                    if (report.params.getBoolean("showUserApprovedForRisk")) {
                        report.currentLine.add(Risk.isUserApprovedForRisk(violations[v].risk.id, user)
                                ? report.translator.getText("Approved") : report.translator.getText("Not approved"));
                    }

                    // Called once the shared prefix for this violation is in place, before any
                    // cause cells follow.
                    report.currentLine.start();
                    
                    // Reads back the rows stored for violation v by index, so violations must
                    // arrive in the same order as when they were stored. The bound stops one short
                    // of the entry count, so the final stored entry is not replayed. Each other
                    // entry is appended and written as its own row.
                    for(int line=0; line<ReportBuffer.data.get(v).size()-1; line++){
                        report.currentLine.addFormatted(ReportBuffer.data.get(v).get(line));
                        if (!report.output()) {
                            Log.log("Returning false on buffered output on " + user.toString());
                            return false;
                        }

                    }
                }
            } else {
                //Do calculations, since user is different so we cannot use the buffered values
                CURRENT_HASH = user.hash;

                // Sizes the buffer for this user's violations. newViolation then opens the slot
                // that the cause writers fill, which is what the replay branch later reads by
                // index.
                ReportBuffer.readyBuffer(violations.length);

                //Start going through every violation for that user
                for (int v = 0; v < violations.length; v++) {
                    report.currentNo++;
                    report.currentLine.clear();

                    //risk info
                    report.currentLine.addFormatted(ReportHelper.getRiskInfo(violations[v], report.translator, report.params));

                    report.currentLine.addFormatted(userInfo);

                    if (report.params.getBoolean("showUserApprovedForRisk")) {
                        report.currentLine.add(Risk.isUserApprovedForRisk(violations[v].risk.id, user)
                                ? report.translator.getText("Approved") : report.translator.getText("Not approved"));
                    }

                    report.currentLine.start();
                    ReportBuffer.newViolation();
                    if (!ReportDetailed.handleViolation(report, user, violations[v])) {
                        Log.log("Returning false on regular output on " + user.toString());
                        return false;
                    }
                }
            }
        } else {
            // Role reports carry no user cells and never compare hashes, so every violation here
            // is computed afresh.
            ReportBuffer.readyBuffer(violations.length);

            for (Violation violation : violations) {
                //risk info
                report.currentNo++;

                report.currentLine.clear();
                report.currentLine.addFormatted(ReportHelper.getRiskInfo(violation, report.translator, report.params));
                report.currentLine.start();
                ReportBuffer.newViolation();
                if (!ReportDetailed.handleViolation(report, user, violation)) {
                    Log.log("Returning false on role report output on " + user.toString());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Dispatches on the risk type string. "crit_role" and "sod_role2" share the role writer. Any
     * other type is logged and returns false, which ends the report through violationFound.
     */
    private static final boolean handleViolation(ReportDetailed report, AnalysisUser sapUser, Violation violation) {
        switch (violation.risk.type) {
            case "sod_func":
                return ReportDetailed.addSoDfuncCauses(report, sapUser, violation);
            case "crit_tcode":
                return ReportDetailed.addCritTcodeCauses(report, sapUser, violation);
            case "crit_role":
            case "sod_role2":
                // Each causesRole array is written as its own group of rows. The first failing
                // group stops the rest.
                for (ViolatingRole[] vrs : violation.causesRole) {
                    if (ReportDetailed.addRoleCauses(report, vrs) == false) {
                        return false;
                    }
                }
                return true;
            default:
                Log.log("ac.report.tools.ReportDetailed.handleViolation Risk type '"
                        + violation.risk.type + "' does not exist. Detaching listener.");
                return false;
        }
    }

    /**
     * Writes one row per violating role. The role and composite cells are followed by blank cells,
     * so the row keeps the column count produced by ReportHelper.getHeaders.
     */
    private static boolean addRoleCauses(ReportDetailed report, ViolatingRole[] vrs) {
        for (ViolatingRole violatingRole : vrs) {
            ReportBuffer.add(violatingRole.role == null ? "" : violatingRole.role.name);

            ReportBuffer.add(violatingRole.composite == null ? "" : violatingRole.composite.name);
            // The composite's description is used when a composite is present; otherwise the
            // role's own description is used. The same choice applies to assignments and license
            // below.
            if (report.params.getBoolean("showRoleDescription")) {
                ReportBuffer.add(violatingRole.composite == null
                        ? violatingRole.role.getDescription()
                        : violatingRole.composite.getDescription());
            }
            // Assignments appear only outside user reports, matching the header rule for "Role
            // assignments".
            if (!report.params.isUserReport() && report.params.getBoolean("showRoleAssignment")) {
                ReportBuffer.add(violatingRole.composite == null
                        ? "" + violatingRole.role.assignments
                        : "" + violatingRole.composite.assignments);
            }
            if (report.params.getBoolean("showRoleSapStar")) {
                ReportBuffer.add(violatingRole.composite == null
                        ? violatingRole.role.getSapStarLicense(report.translator)
                        : violatingRole.composite.getSapStarLicense(report.translator));
            }
            // These are blank cells for functionality, tcode, usage and the details columns. For
            // example, with showFuncDescription and showOrgLevels on and the usage and tcode
            // description flags off, the row ends with six empty cells.
            ReportBuffer.add("");
            if (report.params.getBoolean("showFuncDescription")) {
                ReportBuffer.add("");
            }
            ReportBuffer.add("");
            if (report.params.getBoolean("showUserUsage")) {
                ReportBuffer.add("");
            }
            if (report.params.getBoolean("showTcodeDescription")) {
                ReportBuffer.add("");
            }
            ReportBuffer.add("");
            ReportBuffer.add("");
            if (report.params.getBoolean("showOrgLevels")) {
                ReportBuffer.add("");
            }
            if (ReportBuffer.output() == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes one row per authorization entry of each violating tcode entry. All rows of one tcode
     * entry repeat the same tcode, usage, description and details cells, and differ only in their
     * role cells.
     */
    private static boolean addCritTcodeCauses(ReportDetailed report, AnalysisUser sapUser, Violation violation) {
        for (ViolatingTcodeEntry vte : violation.causesTcode) {
            for (AuthorizationEntry ae : vte.violatingEntry) {
                ReportBuffer.add(ae.role.name);
                ReportBuffer.add(ae.fromComposite == null ? "" : ae.fromComposite.name);
                if (report.params.getBoolean("showRoleDescription")) {
                    ReportBuffer.add(ae.fromComposite == null
                            ? ae.role.getDescription()
                            : ae.fromComposite.getDescription());
                }
                if (!report.params.isUserReport() && report.params.getBoolean("showRoleAssignment")) {
                    ReportBuffer.add(ae.fromComposite == null
                            ? "" + ae.role.assignments
                            : "" + ae.fromComposite.assignments);
                }
                if (report.params.getBoolean("showRoleSapStar")) {
                    ReportBuffer.add(ae.fromComposite == null
                            ? ae.role.getSapStarLicense(report.translator)
                            : ae.fromComposite.getSapStarLicense(report.translator));
                }

                // A critical tcode risk has no functionality, so the functionality cells stay
                // blank to keep the columns aligned.
                ReportBuffer.add(""/* Functionality */);
                if (report.params.getBoolean("showFuncDescription")) {
                    ReportBuffer.add(""/* Functionality description */);
                }
                ReportBuffer.add(vte.tcodeAuthorization.low);
                if (report.params.getBoolean("showUserUsage")) {
                    ReportBuffer.add("" + getUsageFromTcode(vte.tcodeAuthorization, sapUser));
                }
                if (report.params.getBoolean("showTcodeDescription")) {
                    ReportBuffer.add(RiskOutputHelper.getAuthorizationDescription(vte.tcodeAuthorization,
                            report.params.system, report.params.client));
                }
                // The role details cell lists every violating authorization of the tcode entry,
                // joined with ", ".
                ReportBuffer.add(ReportHelper.getViolatingTcodeDetails(vte.violatingAuthorizations));
                ReportBuffer.add(""/* Activity details */);
                if (report.params.getBoolean("showOrgLevels")) {
                    ReportBuffer.add(""/* Org level */);
                }
                if (ReportBuffer.output() == false) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks the nested cause arrays in order and stops at the first row that fails to be written.
     */
    private static boolean addSoDfuncCauses(ReportDetailed report, AnalysisUser sapUser, Violation violation) {
        for (ViolatingAuthorizationEntry[] vaes : violation.violatingAuthorizationEntries) {
            for (ViolatingAuthorizationEntry vae : vaes) {
                if (addSoDFuncCause(report, sapUser, vae) == false) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes one row per violating authorization of the cause. The role, functionality and tcode
     * cells repeat on each row, while the details cells change per authorization.
     */
    private static boolean addSoDFuncCause(ReportDetailed report, AnalysisUser sapUser, ViolatingAuthorizationEntry cause) {
        for (Authorization authorization : cause.violatingAuthorizations) {

            ReportBuffer.add(cause.violatingEntry.role.name);
            ReportBuffer.add(cause.violatingEntry.fromComposite != null
                    ? cause.violatingEntry.fromComposite.name
                    : "");
            if (report.params.getBoolean("showRoleDescription")) {
                ReportBuffer.add(cause.violatingEntry.fromComposite == null
                        ? cause.violatingEntry.role.description
                        : cause.violatingEntry.fromComposite.description);
            }
            if (!report.params.isUserReport() && report.params.getBoolean("showRoleAssignment")) {
                ReportBuffer.add(cause.violatingEntry.fromComposite == null
                        ? "" + cause.violatingEntry.role.assignments
                        : "" + cause.violatingEntry.fromComposite.assignments);
            }
            if (report.params.getBoolean("showRoleSapStar")) {
                ReportBuffer.add(cause.violatingEntry.fromComposite == null
                        ? cause.violatingEntry.role.getSapStarLicense(report.translator)
                        : cause.violatingEntry.fromComposite.getSapStarLicense(report.translator));
            }

            ReportBuffer.add(cause.activity.functionality.getName());
            if (report.params.getBoolean("showFuncDescription")) {
                ReportBuffer.add(cause.activity.functionality.getDescription());
            }
            // Activities without a tcode show the translated word "none" in place of a tcode.
            ReportBuffer.add(!cause.activity.isNoneTcode
                    ? cause.activity.tcodeAuth.low : report.translator.getText("none"));
            // Usage days are filled only when AuthObject.isS_Object accepts this authorization's
            // object and the activity has a tcode. Otherwise a blank cell is added while usage is
            // shown, so the column stays present.
            if (report.params.getBoolean("showUserUsage") && AuthObject.isS_Object(authorization.object_id) && !cause.activity.isNoneTcode) {
                ReportBuffer.add("" + getUsageFromTcode(cause.activity.tcodeAuth, sapUser));
            } else if (report.params.getBoolean("showUserUsage")) {
                ReportBuffer.add("");
            }
            // Activities without a tcode get a blank description cell instead of a lookup.
            if (report.params.getBoolean("showTcodeDescription") && cause.activity.isNoneTcode) {
                ReportBuffer.add("");
            } else if (report.params.getBoolean("showTcodeDescription")) {
                ReportBuffer.add(cause.activity.isNoneTcode ? ""
                        : RiskOutputHelper.getAuthorizationDescription(cause.activity.tcodeAuth,
                                report.params.system, report.params.client));
            }
            // The role details cell holds just this row's authorization, unlike the joined list in
            // the tcode writer.
            ReportBuffer.add(authorization.toString());

            // The activity details cell combines the authorization object's name with the activity
            // text for the authorization's field.
            ReportBuffer.add(AuthObject.getNameFromId(authorization.object_id)
                    + " " + RiskOutputHelper.getActivityText(cause.activity, authorization.field_id));

            if (report.params.getBoolean("showOrgLevels")) {
                // The org level cell is left blank when the entry carries an org_lvl_analysis.
                // Otherwise it is derived from the entry's own authorizations.
                ReportBuffer.add((cause.violatingEntry.org_lvl_analysis != null)
                        ? ""
                        : RiskOutputHelper.getOrgLevelAuth(cause.violatingEntry.authorizations)
                );
            }
            if (ReportBuffer.output() == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the days of use only when the authorization's object id equals AuthObject.s_TcodeId
     * for the user's system and client. Any other object gives an empty string, so the caller
     * still writes a cell.
     */
    private static String getUsageFromTcode(Authorization authorization, AnalysisUser sapUser) {
        if (authorization.object_id == AuthObject.s_TcodeId(sapUser.system, sapUser.client)) {
            int daysUsed = Usage.getDaysUsed(sapUser, authorization.low);
            return "" + daysUsed;
        } else {
            return "";
        }
    }
}
