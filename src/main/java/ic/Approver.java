/*
 * Loads IC approvers from ic_approvers and finds, per system and client, which approvers have
 * overdue work. The two SQL fragments both begin with FROM, bind system and client as parameters 1
 * and 2, and end with a space. getApprovers puts a DISTINCT approver id select in front of a
 * fragment. getChecks appends an approver filter as parameter 3 and orders by due date. Both turn
 * ids into objects one by one, so a failing query returns whatever was collected before it rather
 * than throwing.
 */
package ic;

import cn.DB;
import cn.Log;
import cn.SapUser;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * An IC approver (ic_approvers); executers and mitigators of checks are approvers too.
 */
class Approver {

	/** Approvals are due when the check is submitted or compliance-checked and due this week or earlier. */
	private static final String APPROVALS = "FROM ic_check JOIN ic_check_approvers AS assigned ON assigned.check_id = ic_check.id "
			+ "WHERE ic_check.system = ? AND ic_check.client = ? "
			+ "AND ic_check.status IN (" + Check.STATUS_SUBMITTED + ", " + Check.STATUS_MITIGATED + ") AND YEARWEEK(ic_check.due_date, 1) <= YEARWEEK(CURDATE(), 1) ";
	/** Checks are overdue when they are new, returned or parked and their due date has passed. */
	private static final String CHECKS = "FROM ic_check JOIN ic_check_executers AS assigned ON assigned.check_id = ic_check.id "
			+ "WHERE ic_check.system = ? AND ic_check.client = ? "
			+ "AND ic_check.status IN (" + Check.STATUS_NEW + ", " + Check.STATUS_RETURNED + ", " + Check.STATUS_PARKED + ") AND ic_check.due_date < CURDATE() ";

	/**
	 * Row id in ic_approvers; getChecks binds it as approver_id.
	 */
	final int id;
	final String system, client, user, approver, email;

	private Approver(int id, String system, String client, String user, String approver, String email) {
		this.id = id;
		this.system = system;
		this.client = client;
		this.user = user;
		this.approver = approver;
		this.email = email;
	}

	/**
	 * Returns null when no row has the id or the query fails, so every caller must check for null.
	 */
	static Approver getById(int id) {
		Approver approver = null;
		try {
			PreparedStatement ps = DB.prepareStatement("SELECT * FROM ic_approvers WHERE id = ?;");
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				approver = new Approver(id, rs.getString("system"), rs.getString("client"), rs.getString("user"), rs.getString("approver"), rs.getString("email"));
			}
			rs.close();
		} catch (SQLException e) {
			Log.log("ic.Approver getById FAILED for " + id);
			Log.logException(e);
		}
		return approver;
	}

	/** The approver's own address, else the mail of the SAP user. */
	String getEmail() {
		// An empty or null own address falls back to the mail of the SAP user built from user,
		// system and client.
		return Utils.isEmpty(email) ? new SapUser(user, system, client).getEmail() : email;
	}

	@Override
	public String toString() {
		return approver + " (" + user + ")";
	}

	/**
	 * Ids with no approver are skipped, so [3, 99] with only 3 known gives just that name, and an
	 * empty array gives "".
	 */
	static String idsToText(int[] ids) {
		ArrayList<String> names = new ArrayList<>();
		for (int id : ids) {
			Approver approver = getById(id);
			if (approver != null) {
				names.add(approver.toString());
			}
		}
		return String.join(", ", names);
	}

	static ArrayList<Approver> getOverdueApprovers(String system, String client) {
		return getApprovers(APPROVALS, system, client);
	}

	static ArrayList<Approver> getOverdueExecuters(String system, String client) {
		return getApprovers(CHECKS, system, client);
	}

	ArrayList<Check> getOverdueApprovals() {
		return getChecks(APPROVALS, system, client, id);
	}

	ArrayList<Check> getOverdueChecks() {
		return getChecks(CHECKS, system, client, id);
	}

	/** The approvers assigned to at least one of the checks. */
	private static ArrayList<Approver> getApprovers(String checks, String system, String client) {
		ArrayList<Approver> approvers = new ArrayList<>();
		try {
			// The fragment's trailing space keeps "ORDER BY" apart from its last condition.
			PreparedStatement ps = DB.prepareStatement("SELECT DISTINCT assigned.approver_id " + checks + "ORDER BY assigned.approver_id;");
			ps.setString(1, system);
			ps.setString(2, client);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// Ids without an ic_approvers row are dropped, so the list can be shorter than the
				// distinct ids.
				Approver approver = getById(rs.getInt(1));
				if (approver != null) {
					approvers.add(approver);
				}
			}
			rs.close();
		} catch (SQLException e) {
			Log.log("ic.Approver getApprovers FAILED for " + system + " / " + client);
			Log.logException(e);
		}
		return approvers;
	}

	private static ArrayList<Check> getChecks(String checks, String system, String client, int approver_id) {
		ArrayList<Check> list = new ArrayList<>();
		try {
			// The fragment already ends in a WHERE clause, so the approver is added with AND as
			// the third parameter, and the earliest due checks come first.
			PreparedStatement ps = DB.prepareStatement("SELECT ic_check.id " + checks + "AND assigned.approver_id = ? ORDER BY ic_check.due_date;");
			ps.setString(1, system);
			ps.setString(2, client);
			ps.setInt(3, approver_id);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				list.add(Check.getById(rs.getInt(1)));
			}
			rs.close();
		} catch (SQLException e) {
			Log.log("ic.Approver getChecks FAILED for approver " + approver_id);
			Log.logException(e);
		}
		return list;
	}
}
