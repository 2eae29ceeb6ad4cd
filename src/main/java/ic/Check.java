/*
 * Represents one scheduled control check as a subclass of Control, adding its id, status, due date
 * and finding flag to the control data copied into the check row. Static helpers replace the
 * check's executer, approver and mitigator assignments, mark it as mailed, set its AC risk fields,
 * and load a check by id through fromResultSet. Every query is a static PreparedStatement shared
 * by all calls, and database failures are logged rather than thrown.
 */
package ic;

import cn.DB;
import cn.Log;
import cn.Translator;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class Check extends Control {
	/**
	 * Status codes as stored in ic_check.status; Control inserts new checks with STATUS_NEW, so
	 * changing a number changes the meaning of rows already stored.
	 */
	static final int STATUS_NEW = 0;
	static final int STATUS_SUBMITTED = 1;
	static final int STATUS_REJECTED = 2;
	static final int STATUS_RETURNED = 3;
	static final int STATUS_PARKED = 4;
	static final int STATUS_APPROVED = 5;
	static final int STATUS_CANCELED = 7;
	static final int STATUS_MITIGATION = 8;
	static final int STATUS_MITIGATED = 9;

	/**
	 * Maps a status code to its translated label; e.g. 8 gives the translated "Compliance check".
	 * A code with no case falls through to an untranslated text that embeds the number.
	 */
	static String getStatusText(int status, Translator translator) {
		switch (status) {
		case STATUS_NEW:
			return translator.getText("New");
		case STATUS_SUBMITTED:
			return translator.getText("Submitted");
		case STATUS_REJECTED:
			return translator.getText("Rejected");
		case STATUS_RETURNED:
			return translator.getText("Returned");
		case STATUS_PARKED:
			return translator.getText("Parked");
		case STATUS_APPROVED:
			return translator.getText("Approved");
		case STATUS_CANCELED:
			return translator.getText("Canceled");
		case STATUS_MITIGATION:
			return translator.getText("Compliance check");
		case STATUS_MITIGATED:
			return translator.getText("Compliance checked");
		}
		return "UNKOWN STATUS '" + status + "'";
	}
	
	// properties 
	int id;
	int status;
	Date due_date;
	boolean finding;
	
	/**
	 * Both statements are shared by every call, so one call must finish its bind and execute steps
	 * before another reuses them.
	 */
	private static final PreparedStatement ps_ClearExecuters = DB.prepareStatement("DELETE FROM `ic_check_executers` WHERE `check_id` = ? ;");
	private static final PreparedStatement ps_UpdateExecuters = DB.prepareStatement("INSERT INTO `ic_check_executers`(`check_id`, `approver_id`) VALUES (?, ?)");
	/**
	 * Replaces the executer list of a check: the delete runs first so the insert batch leaves only
	 * the given ids. An empty array just clears the list, and the array must not be null. A failed
	 * delete is logged and the inserts still run.
	 */
	static void updateExecuters(int check_id, int[] executer_ids) {
		try {
			ps_ClearExecuters.setInt(1, check_id);
			ps_ClearExecuters.executeUpdate();
		} catch (SQLException e) {
			Log.log("ic.Check updateExecuters clear tables FAILED!");
			Log.logException(e);
		}
		try {
			// With no ids there is nothing to batch, so executeBatch is skipped.
			if (executer_ids.length > 0) {
				for (int executer_id : executer_ids) {
					ps_UpdateExecuters.setInt(1, check_id);
					ps_UpdateExecuters.setInt(2, executer_id);
					ps_UpdateExecuters.addBatch();
				}
				ps_UpdateExecuters.executeBatch();
			}
		} catch (SQLException e) {
			Log.log("ic.Check updateExecuters update executers FAILED!");
			Log.logException(e);
		}
	}
	
	private static final PreparedStatement ps_ClearApprovers = DB.prepareStatement("DELETE FROM `ic_check_approvers` WHERE `check_id` = ? ;");
	private static final PreparedStatement ps_UpdateApprovers = DB.prepareStatement("INSERT INTO `ic_check_approvers`(`check_id`, `approver_id`) VALUES (?, ?)");
	/**
	 * Same delete then batch insert as updateExecuters, for the approver table.
	 */
	static void updateApprovers(int check_id, int[] approver_ids) {
		try {
			ps_ClearApprovers.setInt(1, check_id);
			ps_ClearApprovers.executeUpdate();
		} catch (SQLException e) {
			Log.log("ic.Check updateApprovers clear tables FAILED!");
			Log.logException(e);
		}
		try {
			if (approver_ids.length > 0) {
				for (int approver_id : approver_ids) {
					ps_UpdateApprovers.setInt(1, check_id);
					ps_UpdateApprovers.setInt(2, approver_id);
					ps_UpdateApprovers.addBatch();
				}
				ps_UpdateApprovers.executeBatch();
			}
		} catch (SQLException e) {
			Log.log("ic.Check updateApprovers update executers FAILED!");
			Log.logException(e);
		}
	}
	
	private static final PreparedStatement ps_ClearMitigators = DB.prepareStatement("DELETE FROM `ic_check_mitigator` WHERE `check_id` = ? ;");
	private static final PreparedStatement ps_UpdateMitigators = DB.prepareStatement("INSERT INTO `ic_check_mitigator`(`check_id`, `approver_id`) VALUES (?, ?)");
	/**
	 * Same pattern for mitigators; ic_check_mitigator also stores the id in its approver_id
	 * column.
	 */
	static void updateMitigators(int check_id, int[] mitigator_ids) {
		try {
			ps_ClearMitigators.setInt(1, check_id);
			ps_ClearMitigators.executeUpdate();
		} catch (SQLException e) {
			Log.log("ic.Check updateMitigators clear tables FAILED!");
			Log.logException(e);
		}
		try {
			if (mitigator_ids.length > 0) {
				for (int mitigator_id : mitigator_ids) {
					ps_UpdateMitigators.setInt(1, check_id);
					ps_UpdateMitigators.setInt(2, mitigator_id);
					ps_UpdateMitigators.addBatch();
				}
				ps_UpdateMitigators.executeBatch();
			}
		} catch (SQLException e) {
			Log.log("ic.Check updateMitigators update executers FAILED!");
			Log.logException(e);
		}
	}

	private static final PreparedStatement ps_updateMailed = DB.prepareStatement("UPDATE ic_check SET mailed = 1 WHERE id = ?;");
	/**
	 * Flags the check as mailed (mailed = 1), the column that scheduleCheck in Control inserts as
	 * false.
	 */
	static void updateMailed(final int check_id) {
		try {
			ps_updateMailed.setInt(1, check_id);
			ps_updateMailed.executeUpdate();
		} catch (Exception e) {
			Log.log("ic.Check updateEmailSent FAILED to update check for control check " + check_id);
			Log.logException(e);
		}
	}
	
	private static final PreparedStatement ps_updateACrisk = DB.prepareStatement("UPDATE ic_check SET ac_risk = ?, ac_auto_report = ? WHERE id = ?;");
	/**
	 * Sets the same risk value and auto report flag on each listed check, one update per id. A
	 * failure on one id is logged and the loop goes on; an empty array updates nothing.
	 */
	static void updateACrisk(final int[] check_ids, final int ac_risk, final boolean ac_auto_report) {
		for (int check_id : check_ids) {
			try {
				ps_updateACrisk.setInt(1, ac_risk);
				ps_updateACrisk.setBoolean(2, ac_auto_report);
				ps_updateACrisk.setInt(3, check_id);
				ps_updateACrisk.executeUpdate();
			} catch (Exception e) {
				Log.log("ic.Check updateACrisk FAILED to update check for control check " + check_id + " with ac risk " + ac_risk);
				Log.logException(e);
			}
		}
	}
	
	/**
	 * Loads one ic_check row with its three assignment lists, each folded by GROUP_CONCAT into a
	 * comma-joined id string, or NULL when the check has no rows in that table.
	 */
	private static final PreparedStatement ps_getById = DB.prepareStatement("SELECT  ic_check.*, "
			+ "\t(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_executers ON ic_approvers.id = ic_check_executers.approver_id WHERE ic_check_executers.check_id = ic_check.id) `executer_ids`, "
			+ "\t(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_approvers ON ic_approvers.id = ic_check_approvers.approver_id WHERE ic_check_approvers.check_id = ic_check.id) `approver_ids`, "
			+ "\t(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_mitigator ON ic_approvers.id = ic_check_mitigator.approver_id WHERE ic_check_mitigator.check_id = ic_check.id) `mitigator_ids` "
			+ "FROM ic_check WHERE id = ? ;");
	/**
	 * Returns null both when no row has the id and when loading fails, so callers cannot tell the
	 * two apart.
	 */
	static Check getById(int check_id) {
		try {
			ps_getById.setInt(1, check_id);
			ResultSet rs = ps_getById.executeQuery();
			if (!rs.next()) return null;
			else return Check.fromResultSet(rs);
		} catch (Exception e) {
			Log.log("Check.getById FAILED to load check.");
			Log.logException(e);
			return null;
		}
	}
	
	/**
	 * Fills the inherited control fields through Control.addPropertiesFromRS, keyed by the row's
	 * control_id, then the check's own columns; the positive column becomes finding. Since
	 * addPropertiesFromRS logs its own failures, a check can come back with some control fields
	 * unset; null is returned only when reading the remaining columns here fails.
	 */
	static Check fromResultSet(ResultSet rs) {
		Check check = new Check();
		try {			
			Control.addPropertiesFromRS(rs.getInt("control_id"), check, rs);
			check.id = rs.getInt("id");
			check.status = rs.getInt("status");
			check.due_date = rs.getDate("due_date");
			check.finding = rs.getBoolean("positive");
			return check;
		} catch (Exception e) {
			Log.log("Check.fromResultSet is unable to add properties from result set.");
			Log.logException(e);
			return null;
		}
	}
}
