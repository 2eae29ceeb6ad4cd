package ic;

import cn.DB;
import cn.Frequency;
import cn.Log;
import cn.Memory;
import cn.rallalin.Task;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class Scheduler {

	/**
	 * Schedules approval checks for all active groups.
	 * Takes the list of all active system / clients and goes trough them.
	 * Schedules IC controls and sends overdue notifications for each.
	 * 
	 * @return has it been carried out successfully
	 */
	public static boolean schedule(Task task) {
		// go through active settings
		ResultSet result = DB.getData("SELECT `system`, `client` FROM `ic_group` GROUP BY `system`, `client` ORDER BY `system`, `client`;");
		try {
			while (result.next()) {
				String system = result.getString(1);
				String client = result.getString(2);

				Log.log("Starting scheduling for " + system + " / " + client);
				Notifications notifications = new Notifications(system, client);
				ArrayList<Control> controls = getControlsForScheduling(system, client);

				Log.log("ic.Scheduler found " + controls.size() + " controls to schedule on " + system + " / " + client);
				for (Control control: controls) {
					ArrayList<Integer> created_check_ids = Control.scheduleChecks(task, control);

					// Both the per-client setting and the per-control flag must be set.
					// sendToExecuter checks the setting again on its own.
					if (notifications.settings.isMail_to_executer() && control.send_mail) {
						notifications.sendToExecuter(created_check_ids);
					}
					// Runs after each control to keep memory use bounded when a client has many
					// controls.
					Memory.garbageCollector();
				}

				Log.log("Starting to send out of overdue mails for " + system + " / " + client);
				// Overdue mails are sent after scheduling, so checks created in this run can
				// already be included.
				notifications.sendOverdueChecks();
			}
			result.close();
			return true;
		} catch (SQLException e) {
			Log.log("IC.Scheduler schedule failed getting active system clients.");
			Log.logException(e);
		}
		// Returned when reading the pairs fails. Earlier pairs may already have been scheduled and
		// mailed by then.
		return false;
	}

	

	/**
	 * This statement is prepared once when the class loads and is shared, so concurrent calls
	 * would overwrite each other's parameters.
	 */
	private static final PreparedStatement getControls = DB.prepareStatement("SELECT DISTINCT(ic_control.id) AS `control_id`, \t`frequency`, \t`start_date`, \t(SELECT MAX(ic_check.created) FROM ic_check \tWHERE control_id = ic_control.id) AS last_created_check FROM ic_control JOIN ic_group ON ic_group.id = ic_control.group AND ic_group.system = ? AND ic_group.client = ? WHERE ic_control.`derived` = 1 OR ic_control.`active` = 1 ORDER BY ic_control.frequency ASC;");

	/**
	 * Get all controls that are active and have not had a check created for them yet in the current time period defined by their frequency.
	 * @param system
	 * @param client
	 * @return list of controls that need to be considered for scheduling
	 */
	private static ArrayList<Control> getControlsForScheduling(String system, String client) {
		ArrayList<Control> controls = new ArrayList<>();
		try {
			getControls.setString(1, system);
			getControls.setString(2, client);
			ResultSet rs = getControls.executeQuery();
			while (rs.next()) {
				int control_id = rs.getInt("control_id");
				Frequency frequency = new Frequency(rs.getInt("frequency"));
				Date startDate = rs.getDate("start_date");
				Date lastCreated = rs.getDate("last_created_check");
				String lastCreatedText = lastCreated == null ? "NULL" : lastCreated.toString();
				Log.debug("Control: " + control_id + " \t checking start date: " + startDate + " " +  frequency.isOverdue(startDate) + " last scheduled: " + lastCreatedText + " " + frequency.isOverdue(lastCreated) + " frequency: " + frequency.toString());
				// check if start date is reached
				if(frequency.isOverdue(startDate)) {
					// if start date is reached, schedule check if last scheduled check is from older cycle or no check scheduled already
					if(frequency.isOverdue(lastCreated) || lastCreated == null) {
						controls.add(Control.getById(control_id));
					}
				}
			}
			rs.close();
		} catch (SQLException e) {
			Log.log("IC.Scheduler scheduleControls failed getting active controls.");
			Log.logException(e);
		}
		// After an SQL error, the controls read so far are returned, which may be a partial list.
		return controls;
	}

}
