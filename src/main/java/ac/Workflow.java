package ac;

import ac.dashboard.ViolationLegacy;
import ac.notification.NotificationTaskHandler;
import ac.risk.Approver;
import ac.risk.Risk;

import cn.DB;
import cn.Email;
import cn.Log;
import cn.Memory;
import cn.SapUser;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Approval workflow for a risk violation, stored as one row of sod_workflow per handle. start()
 * writes it and getWorkflowFromHandle() reads it back.
 */
public class Workflow
{
	/**
	 * Status: the workflow is created and pending.
	 */
	public static final String STATUS_PENDING = "pending";
	
	
	/**
	 * Status: an approver approved the violation.
	 */
	public static final String STATUS_APPROVED = "approved";
	
	
	/**
	 * Status: an approver rejected the violation.
	 */
	public static final String STATUS_REJECTED = "rejected";
	
	
	/**
	 * Status: the workflow was cancelled.
	 */
	public static final String STATUS_CANCELLED = "cancelled";
	
	
	/**
	 * Status: the workflow was cancelled automatically.
	 */
	public static final String STATUS_AUTO_CANCELLED = "auto_cancelled";
	
	
	/**
	 * The approver email addresses, which are notified about the violation.
	 */
	private String[] addrsApprovers;
	
	
	/**
	 * The user email addresses, which are notified about the violation.
	 */
	private String[] addrsUsers;
	
	
	/**
	 * The admin email addresses, which are notified about the violation.
	 */
	private String[] addrsAdmin;
	
	
	/**
	 * Details of the risk as determined at the time of starting a new workflow.
	 */
	private JSONArray approval_details;
	
	
	/**
	 * The unique handle for the workflow.
	 */
	private String handle;
	
	
	/**
	 * Defines if the workflow is approved/rejected/cancelled/pending.
	 * @see STATUS_PENDING, STATUS_APPROVED, STATUS_REJECTED, STATUS_CANCELLED
	 */
	private String status;
	
	
	/**
	 * The admin user that started the workflow.
	 */
	private SapUser admin;
	
	
	/**
	 * The ID of the legacy violation; greater than 0 when the workflow is for a legacy violation.
	 */
	private int violation_id;
	
	
	/**
	 * The number of times the workflow has been started.
	 */
	private int run;
	
	
	/**
	 * Defines if the workflow is marked as seen.
	 */
	private boolean marked_seen;
	
	
	/**
	 * Defines if the workflow is assigned.
	 */
	private boolean assigned;
	
	
	/**
	 * When this workflow was last started.
	 */
	public String latestRun;
	
	
	/**
	 * Timestamp of the latest approval, if any.
	 */
	public String latest_approval;
	
	
	/**
	 * Timestamp of the first approval, if any.
	 */
	public String first_approval;
	
	
	/**
	 * As string MySQL format:
	 * yyyy-mm-dd hh:mm:ss
	 */
	public String timestamp;
	
	
	/**
	 * Creates and starts a workflow for a legacy violation and schedules its notification.
	 * 
	 * @param legacy_user The violating user; its system and client are used for the workflow.
	 * @param legacy_id The violation_id, associated with this new workflow.
	 * @param risk The risk to which the new workflow applies.
	 * @param handle Only used in the log message when no handle results.
	 */
	public static void autoStartWorkFlow(SapUser legacy_user, int legacy_id, Risk risk, String handle) {
		
		Log.log(Memory.statement("Autostarting workflow for risk legacy "+ legacy_id +", "+ risk.toString() +", "+ legacy_user.toString()));
		// to:   user   = violating related user
		// to:   admin  = AC sender address
		// to:   approver = approvers of the risk
		String[] admin_addr = { Email.getFromAC(legacy_user.system, legacy_user.client) };
		SapUser user        = new SapUser("AC_autostart", legacy_user.system, legacy_user.client);
		// System "P01", client "100" and id 42 give the handle "P01_100_42".
		String legacy_handle = legacy_user.system +"_"+ legacy_user.client +"_"+ legacy_id;
		
		String[] user_addrs = {};
		try
		{
			PreparedStatement ps = DB.prepareStatement("SELECT mail FROM um_user WHERE `system` = ? AND `client` = ? AND `user` = ? ;");
			ps.setString(1, legacy_user.system);
			ps.setString(2, legacy_user.client);
			ps.setString(3, legacy_user.username);
			// If the lookup fails, the user list stays empty and the workflow is still started.
			user_addrs = DB.preparedStatementGetOneTextColumn(ps);
			ps.close();
		}
		catch(Exception e)
		{
			Log.log("Workflow.autoStartWorkFlow failed to get the mail of "+ legacy_user.toString());
			Log.logException(e);
		}
		Approver[] approvers = risk.getMultiApprovers();
		// One slot per approver. Slots for null approvers or approvers without an email stay null
		// after the filled ones.
		String[] appr_addrs = new String[ approvers.length ];
		int i = 0;
		for(Approver approver : approvers)
		{
			if(approver != null)
			{
				if(!Utils.isEmpty(approver.email))
					appr_addrs[ i++ ] = approver.email;
				else
				{
					Log.log("Workflow.autoStartWorkFlow found no email for approver "+ approver.toString());
				}
			}
			else
			{
				Log.log("Workflow.autoStartWorkFlow somehow got a NULL approver."
						+"\napprover count: "+ approvers.length
						+"\nexpected count: "+ risk.multi_approver.length
						+"\ncontent of var: "+ Utils.integerListToString(Utils.intArrayToIntegerList(risk.multi_approver)) +"");
			}
		}
		// drop duplicate approver addresses
		appr_addrs = Utils.unique(appr_addrs);
		

		// create the workflow
		Log.log(Memory.statement("Trying to create legacy workflow for legacy "+ legacy_id));
		Workflow workflow = new Workflow(user, legacy_handle, legacy_id);
		workflow.start(user_addrs, appr_addrs, admin_addr, true, risk);
						
		// the notification goes to the first approver, if there is one
		if(appr_addrs.length > 0)
			user = new SapUser(approvers[0].getUser(), legacy_user.system, legacy_user.client);
		
		if(!Utils.isEmpty(workflow.getHandle()))
		{
			// user is the first approver when there is any approver address, otherwise the
			// AC_autostart account.
			NotificationTaskHandler.scheduleWorkflowNotification( workflow.getHandle(), user );
			// Registering the handle on the legacy violation lets isFirstRun() find this workflow
			// again through the violation id.
			ViolationLegacy.updateHandle(legacy_id, workflow.getHandle(), workflow.admin.system, workflow.admin.client);
			Log.log("Workflow created for legacy id "+ legacy_id +" with handle '"+ workflow.getHandle() +"'.");
		}
		else
		{
			Log.log("TRIED to create workflow legacy id "+ legacy_id +" with handle '"+ handle +"' but no handle was returned.");
		}
	}
	

	/**
	 * Predefined prepared statement.
	 */
	private static final PreparedStatement PS_worflowByHandle = DB.prepareStatement("SELECT * FROM sod_workflow WHERE handle = ? ;");
	
	
	/**
	 * Constructor for creating a workflow.
	 * It is not started until start() is called.
	 */
	public Workflow(SapUser admin, String handle, int legacy_id)
	{
		this.admin        = admin;
		this.handle       = handle;
		this.violation_id = legacy_id;
	}
	

	/**
	 * @return One of the STATUS_{aaa} vars as string.
	 * @see STATUS_PENDING, STATUS_APPROVED, STATUS_REJECTED, STATUS_CANCELLED
	 */
	public String getStatus()
	{
		return this.status;
	}
	
	
	public String getHandle()
	{
		return this.handle;
	}
	
	
	public JSONArray getApprovalDetails()
	{
		return this.approval_details;
	}
	
	
	public String[] getMailAddrApprovers()
	{
		return this.addrsApprovers;
	}
	
	
	public String[] getAddrAdmins()
	{
		return this.addrsAdmin;
	}
	
	
	public String get_timestamp()
	{
		return timestamp;
	}
	
	
	/**
	 * @return Empty array when user email address is not set.
	 */
	public String[] getMailAddrUsers()
	{
		if(this.addrsUsers == null)
		{
			// the user email addresses are not set, but this is NOT FATAL!
			Log.log("user email not set");
			return(new String[] {});
		}
		return this.addrsUsers;
	}
	
	
	public SapUser getAdmin()
	{
		return this.admin;
	}
	
	
	/**
	 * @return The id of the legacy violation, 0 when there is none.
	 */
	public int getViolationId()
	{
		return this.violation_id;
	}
	
	
	/**
	 * Returns true when the workflow is for a legacy violation.
	 */
	public boolean isLegacy()
	{
		return this.violation_id > 0;
	}
	
	
	public boolean isPending()
	{
		// Precondition: start() or getWorkflowFromHandle() has set status; on a freshly
		// constructed workflow it is null.
		return this.status.equalsIgnoreCase(STATUS_PENDING);
	}
	
	
	/**
	 * @return The timestamp of the latest rejection, or 0001-01-01 00:00:00 when there is none.
	 */
	public String getLastRejected()
	{
		String timestamp = DB.getOne("SELECT `timestamp` FROM sod_workflow_approval WHERE `action` = '"+ Workflow.STATUS_REJECTED +"' AND handle = '"+ this.handle +"' ORDER BY `timestamp` DESC LIMIT 1;");
		if(Utils.isEmpty(timestamp))
		{
			// values are compared chronologically, so an early date works as "none".
			timestamp = "0001-01-01 00:00:00";
		}
		return timestamp;
	}
	
	
	/**
	 * Starts (or restarts) the workflow and saves it.
	 */
	public void start(String[] user_addrs, String[] approver_addrs, String[] admin_addr, boolean allready_assigned, Risk risk)
	{
		this.addrsUsers     = user_addrs;
		this.addrsApprovers = approver_addrs;
		this.addrsAdmin     = admin_addr;
		
		// isFirstRun() must run before run++, because it copies the stored run count so the
		// counter continues; a stored run of 2 becomes 3. The assigned flag passed in only counts
		// for a new workflow; otherwise the stored flag is kept.
		if(this.isFirstRun())
			this.assigned = allready_assigned;
		
		// Every start, including a restart, makes the workflow unseen and pending.
		this.marked_seen = false;
		
		this.status = STATUS_PENDING;
		this.run++;
		if(this.run > 1)
			// only needed when re-running
			DB.update("UPDATE `sod_workflow` SET `last_run_started` = CURRENT_TIMESTAMP WHERE `handle` = '" + handle + "'; ");

		calculateApprovalDetails(risk);

		Calendar cal = Calendar.getInstance();
		String ts = new java.sql.Timestamp(cal.getTime().getTime()).toString();
		// Timestamp.toString() gives "yyyy-mm-dd hh:mm:ss.f...". Cutting at the last dot leaves
		// the "yyyy-mm-dd hh:mm:ss" form that save() parses with Timestamp.valueOf.
		latestRun = ts.substring(0, ts.lastIndexOf("."));	
		save();
	}
	
	
	/**
	 * Converts the approvers of the ac.risk.Risk into the approval details,
	 * which are saved in the database table sod_workflow.
	 * 
	 * @param risk the risk the workflow applies to
	 */
	private void calculateApprovalDetails(Risk risk)
	{

		Approver[] approvers = risk.getMultiApprovers();

		// create the data line by line
		// then create 1 json of the entire risk
		String[] approverData = new String[approvers.length];
		int i = 0;
		for (Approver approver : approvers)
		{
			// String.valueOf turns a null field into the text "null", so the JSON holds the string
			// "null" rather than a JSON null. quote() escapes the values.
			approverData[i++] = "{\"approverText\":" + JSONObject.quote(String.valueOf(approver.approver)) + ","
					+ "\"username\":" + JSONObject.quote(String.valueOf(approver.user)) + ","
					+ "\"substitute\":" + JSONObject.quote(String.valueOf(approver.substitute)) + ","
					+ "\"system\":" + JSONObject.quote(String.valueOf(approver.system)) + ","
					+ "\"client\":" + JSONObject.quote(String.valueOf(approver.client)) + ","
					+ "\"email\":" + JSONObject.quote(String.valueOf(approver.email)) + "}";
		}
		
		// The result is an array with one object for the risk, and violation is 0 for a non-legacy
		// workflow. If parsing fails, parseDetails returns null.
		approval_details = parseDetails("[{\"ruleId\":" + risk.id
				+ ",\"violation\":" + this.getViolationId()
				+ ",\"minApprovers\":" + risk.approver_minimum
				+ ",\"approvers\":[" + String.join(",", approverData) + "]}]");
	}
	
	
	/**
	 * Check if this workflow has already been stored.
	 * If found, its state is copied into this workflow.
	 * @return true when no stored workflow was found.
	 */
	private boolean isFirstRun()
	{
		// Looks up the workflow by its own handle first, then by the handle registered for its
		// legacy violation. The status is not copied, because start() sets it.
		Workflow workflow = getWorkflowFromHandle(this.handle);
		if(workflow == null)
		{
			if(this.isLegacy())
			{
				// the legacy violation already has a handle registered
				String legacyHandle = ViolationLegacy.getHandle(violation_id, admin.system, admin.client);
				if(!Utils.isEmpty(legacyHandle))
				{
					workflow = getWorkflowFromHandle(legacyHandle);
					if(workflow != null)
					{
						this.assigned        = workflow.assigned;
						this.marked_seen     = workflow.marked_seen;
						this.run             = workflow.run;
						this.first_approval  = workflow.first_approval;
						this.latest_approval = workflow.latest_approval;
						
						return false;
					}
				}
			}
			return true;
		}
		else
		{
			this.assigned        = workflow.assigned;
			this.marked_seen     = workflow.marked_seen;
			this.run             = workflow.run;
			this.first_approval  = workflow.first_approval;
			this.latest_approval = workflow.latest_approval;
			
			return false;
		}
	} // eo true/false isFirstRun()
	
	
	private static JSONArray parseDetails(String jsonString)
	{
		try
		{
			return new JSONArray(jsonString);
		}
		catch (Exception e)
		{
			Log.log("AC/Notification Workflow.java failed to convert database causes to JSON Array format");
			Log.logException(e);
			// Callers get null for malformed JSON; the error is only logged.
			return null;
		}
	}
	
	
	/**
	 * Predefined prepared statement.
	 */
	private static final PreparedStatement PS_saveWorkflow = DB.prepareStatement(
			"INSERT INTO sod_workflow ("
				+"`handle`, `system`, `client`, `admin`, `status`, `marked_seen`, `assigned`"
				+", `addrs_users`, `addrs_approvers`, `addrs_admin`, `approval_details`"
				+", `violation_id`, `run`, `first_approval`, `latest_approval`, `last_run_started`"
			+") VALUES ("
				+"?, ?, ?, ?, ?, ?, ?"
				+", ?, ?, ?, ?"
				+", ?, ?, ?, ?, ?"
			+") AS new_row"
			+" ON DUPLICATE KEY UPDATE "
				+"`admin` = new_row.admin"
				+", `status` = new_row.status"
				+", `marked_seen` = new_row.marked_seen"
				+", `assigned` = new_row.assigned"
				+", `addrs_users` = new_row.addrs_users"
				+", `addrs_approvers` = new_row.addrs_approvers"
				+", `addrs_admin` = new_row.addrs_admin"
				+", `run` = new_row.run"
				+", `first_approval` = new_row.first_approval"
				+", `approval_details` = new_row.approval_details"
				+", `latest_approval` = new_row.latest_approval"
				+", `last_run_started` = new_row.last_run_started"
			+";"
	);
	
	
	/**
	 * Inserts or updates the workflow in sod_workflow.
	 */
	private void save()
	{
		String users      = (new JSONArray(this.addrsUsers)).toString();
		String approvers  = (new JSONArray(this.addrsApprovers)).toString();
		String admins     = (new JSONArray(this.addrsAdmin)).toString();
		String details    = approval_details.toString();
		try
		{
			PS_saveWorkflow.setString(1, this.handle);
			PS_saveWorkflow.setString(2, this.admin.system);
			PS_saveWorkflow.setString(3, this.admin.client);
			PS_saveWorkflow.setString(4, this.admin.getUserName());
			PS_saveWorkflow.setString(5, this.status);
			PS_saveWorkflow.setString(6, this.marked_seen?"true":"false");
			PS_saveWorkflow.setString(7, this.assigned?"true":"false");
			
			PS_saveWorkflow.setString(8, users);
			PS_saveWorkflow.setString(9, approvers);
			PS_saveWorkflow.setString(10, admins);
			
			PS_saveWorkflow.setString(11, details);
			
			PS_saveWorkflow.setInt(12, this.violation_id);
			PS_saveWorkflow.setInt(13, this.run);
			PS_saveWorkflow.setString(14, this.first_approval);
			PS_saveWorkflow.setString(15, this.latest_approval);
			
			// Timestamp.valueOf throws when latestRun is not in "yyyy-mm-dd hh:mm:ss[.f...]" form.
			// The catch below then only logs, and nothing is saved.
			PS_saveWorkflow.setTimestamp(16, java.sql.Timestamp.valueOf(latestRun));

			// On an existing key the row is updated in place. handle, system, client, violation_id
			// and any column not in the UPDATE list keep their stored values.
			PS_saveWorkflow.executeUpdate();
		}
		catch (Exception e)
		{
			Log.log("AC Workflow save, failed to update database table");
			Log.logException(e);
		}
		
	} // eo save method
	
	
	/**
	 * Loads the workflow stored under the given handle.
	 * 
	 * @param handle The handle of the workflow.
	 * @return The workflow, or null when none was found or loading failed.
	 */
	public static Workflow getWorkflowFromHandle(String handle)
	{
		Workflow workflow = null;
		try
		{
			// The prepared statement is shared by all calls, and its parameter is overwritten each
			// time.
			PS_worflowByHandle.setString(1, handle);
			ResultSet rs = PS_worflowByHandle.executeQuery();
			
			if(rs.next())
			{
				SapUser sapAdmin  = new SapUser(rs.getString("admin"), rs.getString("system"), rs.getString("client"));
				workflow       = new Workflow(sapAdmin, handle, rs.getInt("violation_id") );
				// Address lists are stored as JSON arrays and read back by stripping brackets and
				// quotes and splitting on commas. ["a@x","b@y"] gives {"a@x","b@y"}, and a stored
				// [] reads back as one empty string.
				workflow.addrsUsers     = rs.getString("addrs_users").replaceAll("[\\[\\]\"]", "").split(",");
				workflow.addrsApprovers = rs.getString("addrs_approvers").replaceAll("[\\[\\]\"]", "").split(",");
				workflow.addrsAdmin     = rs.getString("addrs_admin").replaceAll("[\\[\\]\"]", "").split(",");
				
				workflow.approval_details = parseDetails(rs.getString("approval_details"));
				
				// Flags are stored as the text "true" or "false", as written by save(); any other
				// value reads as false.
				workflow.marked_seen    = rs.getString("marked_seen").equals("true");
				workflow.assigned       = rs.getString("assigned").equals("true");
				
				workflow.run              = rs.getInt("run");
				workflow.first_approval   = rs.getString("first_approval");
				workflow.latest_approval  = rs.getString("latest_approval");
				
				workflow.timestamp = rs.getString("created");
				workflow.status = rs.getString("status");
				workflow.latestRun = rs.getString("last_run_started");
				
			}
			rs.close();
		}
		catch(Exception e)
		{
			Log.log("ac.notification.Workflow getWorkflowFromHandle loading workflow FAILED!");
			Log.logException(e);
		}
		return workflow;
	}
	
	
	@Override
	public String toString()
	{
		// Runs a database query through getLastRejected().
		return handle +"\n"+ run +"\n"+ latestRun +"\n"+ first_approval +"\n"+ latest_approval +"\n"+ getLastRejected() +"\n"+ status +"\n"+ timestamp +"\n"+ get_timestamp()+"\n";
	}
	
}
