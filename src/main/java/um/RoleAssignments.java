/*
 * Reads role, tcode and user assignments from the um_ tables, skipping rows flagged um_delete, and
 * returns them as int arrays. Per-role lookups use static prepared statements that each call
 * rebinds. The plain lookups cache results in static maps keyed by role id, while the WithUsage
 * variants filter through a Usage object and cache nothing. getRoleIds caches one array for the
 * whole class, while getRoleIdsExceptIgnored and getCompositeSubRoles query afresh each time. On
 * SQLException each method logs and returns what it has: a cached lookup yields null for that
 * role, the others a fallback or partly filled array.
 */
package um;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class RoleAssignments {
	
	/**
	 * Shared by getTcodesInRole and getTcodesInCompositeRole; a role id is only added once its
	 * query has been read to the end.
	 */
	private static HashMap<Integer, int[]> tcodesInRole = new HashMap<Integer, int[]>();
	
	/**
	 * Bound to one role id per call; the statement object is shared, so parameter 1 is set again
	 * before every execution.
	 */
	private static final PreparedStatement PS_tcodesInRole = DB.prepareStatement("SELECT tcode_id FROM um_role_tcode WHERE um_delete = 0 AND role_id = ? ;");
	
	/**
	 * Returns the tcode ids directly assigned to role_id, querying only on the first request for
	 * that id; on SQLException nothing is stored and null is returned.
	 */
	public static int[] getTcodesInRole(int role_id) {
		if(!tcodesInRole.containsKey(role_id)) {
			try {
				PS_tcodesInRole.setInt(1, role_id);
				ResultSet rs = PS_tcodesInRole.executeQuery();
				ArrayList<Integer> tcodes = new ArrayList<Integer>();
				while(rs.next()) {
					tcodes.add(rs.getInt(1));
				}
				tcodesInRole.put(role_id, tcodes.stream().mapToInt(i -> i).toArray());
				rs.close();
			} catch (SQLException e) {
				Log.log("FAILED! reading tcodes in RoleAssignments.getTcodesInRole().");
				Log.logException(e);
			}
		}
		return tcodesInRole.get(role_id);
	}
	
	/**
	 * Collects the tcodes of the single roles listed under a composite in um_role_comp, so tcode
	 * rows held by the composite id itself are not read.
	 */
	private static final PreparedStatement PS_tcodesInComposite = DB.prepareStatement(
			"SELECT tcode_id FROM um_role_tcode WHERE um_delete = 0 AND role_id IN (\t" +
				"SELECT single AS id FROM um_role_comp \t" +
				"WHERE um_role_comp.composite = ? AND um_role_comp.um_delete = 0 " +
			");");
	
	public static int[] getTcodesInCompositeRole(int role_id) {
		if(!tcodesInRole.containsKey(role_id)) {
			try {
				PS_tcodesInComposite.setInt(1, role_id);
				ResultSet rs = PS_tcodesInComposite.executeQuery();
				ArrayList<Integer> tcodes = new ArrayList<Integer>();
				while(rs.next()) {
					tcodes.add(rs.getInt(1));
				}
				// A tcode found in two single roles comes back once per row, so the list is passed
				// through Utils.unique before caching.
				tcodesInRole.put(role_id, Utils.unique(tcodes).stream().mapToInt(i -> i).toArray());
				rs.close();
			} catch (SQLException e) {
				Log.log("FAILED! reading tcodes in RoleAssignments.getTcodesInRole().");
				Log.logException(e);
			}
		}
		return tcodesInRole.get(role_id);
	}
	
	private static HashMap<Integer, int[]> userWithRole = new HashMap<Integer, int[]>();
	
	private static final PreparedStatement usersWithRolePS = DB.prepareStatement("SELECT user_id FROM um_user_role WHERE um_delete=0 AND role_id = ? ;");
	
	/**
	 * Cached like getTcodesInRole: the first lookup for a role id stores its user ids, even an
	 * empty array, and later calls return the stored array.
	 */
	public static int[] getUsersWithRole(int role_id) {
		if(!userWithRole.containsKey(role_id)) {
			try {
				usersWithRolePS.setInt(1, role_id);
				ResultSet rs = usersWithRolePS.executeQuery();
				ArrayList<Integer> users = new ArrayList<Integer>();
				while(rs.next()) {
					users.add(rs.getInt(1));
				}
				userWithRole.put(role_id, users.stream().mapToInt(i -> i).toArray());
				rs.close();
			} catch (SQLException e) {
				Log.log("FAILED! reading user ids in RoleAssignments.getUsersWithRole().");
				Log.logException(e);
			}
		}
		return userWithRole.get(role_id);
	}
	
	
	private static int[] role_ids = null;
	/**
	 * The result is cached on the first call only, so the system and client passed on later calls
	 * are ignored. DISTINCT is needed because joining tcode and user assignments repeats a role
	 * once per tcode-user pair; only roles with at least one live tcode and one live user
	 * assignment appear.
	 */
	public static int[] getRoleIds(String system, String client) {
		if(role_ids == null) {
			ResultSet rs = DB.getData("SELECT DISTINCT r.id FROM um_role AS r JOIN um_role_tcode AS rt JOIN um_user_role AS ur \t"+
											"ON r.id=rt.role_id AND r.id=ur.role_id "+
											"WHERE r.system = '"+system+"' AND r.client = '"+client+"' "+
											"AND r.um_delete=0 AND rt.um_delete=0 AND ur.um_delete=0;");
			role_ids = new int[DB.resultSetGetSize(rs)];
			int i = 0;
			try {
				while(rs.next()) { role_ids[i++] = rs.getInt("id"); }
				rs.close();
			} catch (SQLException e) {
				Log.log("FAILED! reading role ids in RoleAssignments.getRoleIds().");
				Log.logException(e);
			}
		} 
		return role_ids;
	}
	
	/**
	 * Same role selection as getRoleIds, but through count subqueries instead of joins, with roles
	 * whose dash_ignore_tcodes is 1 removed and without caching. Under SQL comparison rules a NULL
	 * dash_ignore_tcodes also fails the <> 1 test.
	 */
	public static int[] getRoleIdsExceptIgnored(String system, String client) {
		ResultSet rs = DB.getData( "SELECT r.* FROM um_role AS r " +
				"WHERE r.system = '"+system+"' AND r.client = '"+client+"' " +
				"AND r.um_delete = 0 " +
				"AND (SELECT count(*) FROM um_role_tcode WHERE role_id = r.id AND um_delete = 0) > 0 "+
				"AND (SELECT count(*) FROM um_user_role WHERE role_id = r.id AND um_delete = 0) > 0 "+
				"AND dash_ignore_tcodes <> 1;");
		int[] role_ids = new int[DB.resultSetGetSize(rs)];
		try {
			int i = 0;
			while(rs.next()) { role_ids[i++] = rs.getInt("id"); }
			rs.close();
		} catch (SQLException e) {
			Log.log("FAILED! reading roles in RoleAssignments.getRoles().");
			Log.logException(e);
		}
		return role_ids;
	}
	
	
	/**
	 * Lists the single roles of a composite role; the result is not cached.
	 */
	public static int[] getCompositeSubRoles(int role_id) {
		ResultSet rs = DB.getData( "SELECT single AS id FROM um_role_comp " +
						"WHERE um_role_comp.composite = '"+role_id+"' AND um_role_comp.um_delete=0 ;" );
		int[] role_ids = new int[DB.resultSetGetSize(rs)];
		try {
			int i = 0;
			while(rs.next()) { role_ids[i++] = rs.getInt("id"); }
			rs.close();
		} catch (SQLException e) {
			Log.log("FAILED! reading roles in RoleAssignments.getRoles().");
			Log.logException(e);
		}
		return role_ids;
	}
	
	/**
	 * Reruns the user query shared with getUsersWithRole but keeps only users that
	 * usage.isUsedUser accepts; the result is not cached, so a Usage-specific subset never reaches
	 * userWithRole.
	 */
	public static int[] getUsersWithRoleAndUsage(int role_id, Usage usage) {
		try {
			usersWithRolePS.setInt(1, role_id);
			ResultSet rs = usersWithRolePS.executeQuery();
			ArrayList<Integer> users = new ArrayList<Integer>();
			while(rs.next()) {
				int user_id = rs.getInt(1);
				if (usage.isUsedUser(user_id)) {
					users.add(rs.getInt(1));
				}
			}
			rs.close();
			return users.stream().mapToInt(i -> i).toArray();
		} catch (SQLException e) {
			Log.log("FAILED! reading user ids in RoleAssignments.getUsersWithRoleAndUsage().");
			Log.logException(e);
		}
		return new int[0];
	}
	
	
	/**
	 * Uses the composite tcode query and keeps tcodes accepted by usage.isUsedTcode before passing
	 * them through Utils.unique; nothing is cached.
	 */
	public static int[] getTcodesInCompositeRoleWithUsage(int role_id, Usage usage) {
		try {
			PS_tcodesInComposite.setInt(1, role_id);
			ResultSet rs = PS_tcodesInComposite.executeQuery();
			ArrayList<Integer> tcodes = new ArrayList<Integer>();
			while(rs.next()) {
				int tcode_id = rs.getInt(1);
				if(usage.isUsedTcode(tcode_id)) {
					tcodes.add(tcode_id);
				}
			}
			rs.close();
			return Utils.unique(tcodes).stream().mapToInt(i -> i).toArray();
		} catch (SQLException e) {
			Log.log("FAILED! reading tcodes in RoleAssignments.getTcodesInCompositeRoleWithUsage().");
			Log.logException(e);
		}
		return new int[0];
	}
	
	/**
	 * Direct-assignment counterpart of getTcodesInCompositeRoleWithUsage: no Utils.unique step, no
	 * cache, and Utils.EMPTYINTARRAY as the result on failure.
	 */
	public static int[] getTcodesInRoleWithUsage(int role_id, Usage usage) {
		try {
			PS_tcodesInRole.setInt(1, role_id);
			ResultSet rs = PS_tcodesInRole.executeQuery();
			ArrayList<Integer> tcodes = new ArrayList<Integer>();
			while(rs.next()) {
				int tcode_id = rs.getInt(1);
				if(usage.isUsedTcode(tcode_id)) {
					tcodes.add(tcode_id);
				}
			}
			rs.close();
			return Utils.integerListToIntArray(tcodes);
		} catch (SQLException e) {
			Log.log("FAILED! reading tcodes in RoleAssignments.getTcodesInRoleWithUsage().");
			Log.logException(e);
		}
		return Utils.EMPTYINTARRAY;
	}

}
