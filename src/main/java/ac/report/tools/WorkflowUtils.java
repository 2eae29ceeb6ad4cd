package ac.report.tools;

import ac.Workflow;

import cn.Log;

/**
 * Workflow status lookups for the AC reports.
 */
public class WorkflowUtils {

  /**
   * One of the Workflow.STATUS_ values, or null when no workflow has the handle.
   */
  public static String getStatus(String handle) {
    Workflow workflow = Workflow.getWorkflowFromHandle(handle);
    if (workflow == null) {
      Log.log("WorkflowUtils.getStatus found no workflow with handle " + handle);
      // getStatusText turns this null into "".
      return null;
    }
    return workflow.getStatus();
  }

  /**
   * The untranslated text of a status, "" for none.
   */
  public static String getStatusText(String status) {
    // Must stay: a switch on a null String throws NullPointerException.
    if (status == null) {
      return "";
    }
    switch (status) {
      case Workflow.STATUS_PENDING: return "Pending";
      case Workflow.STATUS_APPROVED: return "Approved";
      case Workflow.STATUS_REJECTED: return "Rejected";
      case Workflow.STATUS_CANCELLED: return "Cancelled";
      case Workflow.STATUS_AUTO_CANCELLED: return "Auto cancelled";
      // An unknown status is returned as it is.
      default: return status;
    }
  }
}
