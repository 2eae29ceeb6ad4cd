package ac.dashboard.legacyanalysis;

import ac.Workflow;
import ac.dashboard.ViolationLegacy;
import ac.risk.Risk;

import cn.DB;
import cn.Frequency;
import cn.Log;
import cn.SapUser;
import cn.Utils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

// This class checks active workflows on violations and starts workflows for overdue violations
class WorkflowAutoStarter {


    // Visit a handle-defined workflow and restart if overdue. If there is no handle, start a workflow.

    void checkWorkflow(Risk risk, SapUser user, boolean approved, String handle, int legacy_id){
        // if handle is missing, always add workflow
        if(Utils.isEmpty(handle)){
            // With no handle, a workflow is always started without checking frequency or status.
            Workflow.autoStartWorkFlow(user, legacy_id, risk, handle);
            return;
        }
        // If handle is present but workflow missing, reset handle and start a new workflow

        Workflow workflow = Workflow.getWorkflowFromHandle(handle);
        // Frequency 9 means never auto-restart; a pending workflow is also left alone.
        if(workflow!=null){
            // Dont autostart workflow if frequency is 9 OR if workflow already active (pending)
            if(risk.workflow_frequency != 9 && !workflow.isPending()){
                // Use the latest approval, or the workflow timestamp if never approved
                Date last_dateTime = new Date(Timestamp.valueOf((workflow.latest_approval==null?workflow.timestamp : workflow.latest_approval)).getTime());
                // getLastRejected must return a timestamp string Timestamp.valueOf can parse; a
                // null or malformed value throws here.
                Date last_rejected = new Date(Timestamp.valueOf(workflow.getLastRejected()).getTime());
                Frequency frequency = new Frequency(risk.workflow_frequency);
                // The period is computed from the last approval, or the workflow timestamp if
                // none, before the overdue check.
                frequency.findTimePeriod(last_dateTime);
                // If rejected after last approval, restart once the rejection is overdue;
                // otherwise restart when last_dateTime is overdue for the risk frequency
                if(last_rejected.compareTo(last_dateTime)>0){
                    // A rejection newer than the last approval takes precedence; restart happens
                    // once it is overdue under frequency code 3, not the risk's own frequency.
                    if(Frequency.isOverdue(last_rejected, 3)){
                        Log.log("Found last rejection " + last_rejected.toString() + " was last month so restart workflow.");
                        Workflow.autoStartWorkFlow(user, legacy_id, risk, handle);
                    }
                }else if(frequency.isOverdue(last_dateTime)){
                    Log.log("Found overdue last datetime " + last_dateTime.toString() + " with frequency " 
                    + Frequency.getFrequencyAsText(risk.workflow_frequency) 
                    + " (handle: " + handle + ")");
                    // If workflow approved, dis-approve (since overdue)
                    if(approved) Risk.disApproveForRisk(risk.id,user);
                    // Create new workflow for handle and current risk
                    Workflow.autoStartWorkFlow(user, legacy_id, risk, handle);
                }
            }
        }
        else if(workflow==null){
            // Workflow for the handle does not exist. Reset the handle and create a new workflow
            Log.log("WorkflowAutoStarter found handle '" + handle + "' for violation " + legacy_id + " but where workflow is NULL. Resetting handle and starting workflow.");
            // Counts handles that point to missing workflows; the counter is static and shared by
            // all instances and runs.
            nullWorkflows += 1;
            handle = null;
            // The handle is cleared so the new workflow is not tied to the stale handle.
            Workflow.autoStartWorkFlow(user, legacy_id, risk, handle);
        }
    }

    /**
     * Cancels pending workflows of this system and client whose violation id is absent from the
     * legacy violation table.
     */
    static int nullWorkflows = 0;
    // Auto-cancel workflows for violations that no longer exist.
    static void autoCancelIrrelevantWorkflows(String system, String client){
        // Find active workflows whose violations aren't in active violations table and cancel them.
        String sql = "UPDATE sod_workflow SET `status` = 'auto_cancelled' "+
               "WHERE `status` = 'pending' AND `system` = ? AND `client` = ? "+
               "AND `violation_id` IS NOT NULL AND `violation_id` NOT IN (SELECT `id` FROM `" + ViolationLegacy.getLegacyTableName(system, client) + "`);";
        // Stays 0 if the update fails, so the closing log then reports zero cancellations.
        int affectedRows = 0;
        try (PreparedStatement ps = DB.prepareStatement(sql)) {
            ps.setString(1, system);
            ps.setString(2, client);
            affectedRows = ps.executeUpdate();
        } catch (SQLException e) {
            Log.log("WorkflowAutoStarter autoCancelIrrelevantWorkflows FAILED!");
            Log.logException(e);
        }
        Log.log("WorkflowAutoStarter auto cancelled " + affectedRows + " workflows because the violation no longer exists.");
    }
}
