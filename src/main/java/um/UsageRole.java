/*
 * Models usage roles stored in the um_role tables and keeps them in a static registry keyed by
 * role id, which create, getAllRoles and getRoles fill. Each instance loads its tcodes, composite
 * children and assigned users on first request and caches them in fields, where null or -1 means
 * not loaded yet. Prepared statements are held in static fields, prepared on first use and reused.
 * Composite roles gather their tcodes from child rows in um_role_comp, while single roles read
 * um_role_tcode. Load failures are logged and the data read so far is still cached.
 */
package um;

import cn.DB;
import cn.Log;
import cn.Role;
import cn.SapUser;
import cn.Tcode;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class UsageRole extends Role{
	/**
	 * Registry of roles by id. getExisting returns null for an id that is not here. Children built
	 * with new in getCompositeChildren are not added to it.
	 */
	private static final HashMap<Integer, UsageRole> loadedRoles = new HashMap<Integer, UsageRole>();
	/**
	 * Shared zero-length array passed to toArray so the result has runtime type UsageRole[].
	 * getRolesForUser also returns it on failure.
	 */
	public static final UsageRole[] EMPTY_ROLEARRAY = new UsageRole[0];
	
	/**
	 * Stays null until getCompositeChildren runs, then holds the cached result, even an empty one.
	 */
	private UsageRole[] compositeChildren = null;
	private ArrayList<Tcode> umTcodes = null; //tcodes directly mapped to usage-role: stored in tcode db
	private String[] umTcodeNames = null; //tcodes directly mapped to usage-role: stored in tcode db
	public final int license_category_id;
	public boolean dash_ignore_tcodes = false;
	
	
	public UsageRole(int id, String name, String description, boolean isComposite, String system, String client, int license_category_id){
		super(id, name, description, isComposite, system, client);
		this.license_category_id  = license_category_id;
	}

	public static boolean exists(int role_id){
		return loadedRoles.containsKey(role_id);
	}
	
	public static UsageRole getExisting(int role_id){
		return loadedRoles.get(role_id);
	}
	
	/**
	 * Replaces any earlier registry entry that has the same id.
	 */
	public static UsageRole create(int id, String name, String description, boolean isComposite, String system, String client, int license_category_id){
		UsageRole role = new UsageRole(id, name, description, isComposite, system, client, license_category_id);
		loadedRoles.put(id, role);
		return role;
	}
	
	/**
	 * Returns an empty string when no category is found for license_category_id.
	 */
	public String getLicenseCategoryName(){
		LicenseCategory lc = LicenseCategory.getById(this.license_category_id);
		return lc == null ? "" : lc.getName() ;
	}
	
	public LicenseCategory getLicenseCategory(){
		return LicenseCategory.getById(this.license_category_id);
	}
	
	/**
	 * getUMTcodes fills umTcodeNames as a side effect, for both composite and single roles.
	 */
	public String[] getUMTcodeNames(){
		if (umTcodeNames == null)
			getUMTcodes();
		return umTcodeNames;
	}
	
	
	private static PreparedStatement PS_LOAD_CHILDREN = null;
	/**
	 * Scratch list shared by all instances. It is cleared at each load and then copied into an
	 * array.
	 */
	private static final ArrayList<UsageRole> children = new ArrayList<UsageRole>();
	
	/**
	 * Runs the child query at most once per role, because even an empty or partly read result is
	 * cached. A child row already in the registry reuses that instance. Any other row becomes a
	 * new non-composite role.
	 */
	private UsageRole[] getCompositeChildren(){
		if (compositeChildren == null){
			// Must be cleared because the list is static and still holds the previous role's
			// children.
			children.clear();
			if (PS_LOAD_CHILDREN == null)
				PS_LOAD_CHILDREN = DB.prepareStatement(
						  "SELECT r.id, r.role, r.description, r.system, r.client, r.license_category_id "
						+ "FROM um_role_comp AS rc "
						+ "JOIN um_role AS r "
						+ "ON rc.single=r.id AND rc.um_delete=0 "
						+ "WHERE rc.composite = ?;"
				);
			try{
				PS_LOAD_CHILDREN.setInt(1, this.id);
				ResultSet rs = PS_LOAD_CHILDREN.executeQuery();
				while(rs.next()){
					int role_id = rs.getInt("id");
					// Reusing the registered instance shares its cached tcodes and users instead
					// of loading them again.
					if (exists(role_id)){
						children.add(getExisting(role_id));
					}else{
						children.add(new UsageRole(role_id, rs.getString("role"), rs.getString("description"), false, rs.getString("system"), rs.getString("client"), rs.getInt("license_category_id")));
					}
				}
				rs.close();
			}catch(Exception e){
				Log.log("um.UsageRole.getCompositeChildren() FAILED to load children of composite role risk id: " + this.id);
				Log.logException(e);
			}
			compositeChildren = children.toArray(EMPTY_ROLEARRAY);
		}
		return compositeChildren;
	}
	
	/**
	 * For a composite role, the children's tcodes are joined in child order and duplicates are
	 * kept. For example, children A{VA01,VA02} and B{VA02} give three entries, names
	 * [VA01,VA02,VA02] and tcount 3. A child that is itself composite recurses the same way.
	 */
	public ArrayList<Tcode> getUMTcodes(){
		if (umTcodes == null){
			// Set before loading, because loadUMTcodes appends into this list and later calls must
			// skip reloading.
			umTcodes = new ArrayList<Tcode>();
			if (isComposite){
				ArrayList<String> umTcodeNamesTmp = new ArrayList<String>();
				for(UsageRole child : getCompositeChildren()){
					for (Tcode tcode : child.getUMTcodes()){
						umTcodes.add(tcode);
						umTcodeNamesTmp.add(tcode.name);
					}
				}
				umTcodeNames = umTcodeNamesTmp.toArray(Utils.EMPTYSTRINGARRAY);
				tcount = umTcodes.size()	; //set up tcount
			}else {
				loadUMTcodes(id);
			}
		}
		return umTcodes;
	}
	
	/**
	 * Statement loading the tcodes directly mapped to a single role
	 */
	private static PreparedStatement PS_UMtcodes = null;
	/**
	 * Precondition: umTcodes is non-null. Adds one Tcode per row where both the mapping and the
	 * tcode are not deleted, then sets umTcodeNames and tcount from what was read.
	 */
	private void loadUMTcodes(int role_id){
		if (PS_UMtcodes == null){
			PS_UMtcodes = DB.prepareStatement(
				"SELECT um_tcode.id, um_tcode.tcode, um_tcode.description "
				+ "FROM um_role_tcode \n"
				+ "INNER JOIN um_tcode ON um_tcode.id = um_role_tcode.tcode_id \n"
				+ "WHERE role_id = ? AND um_role_tcode.um_delete = 0 AND um_tcode.um_delete = 0;"
			);
		}
		try{
			ArrayList<String> umTcodeNamesTmp = new ArrayList<String>();
			PS_UMtcodes.setInt(1, id);
			ResultSet rs = PS_UMtcodes.executeQuery();
			//clearly isComposite == false
			while (rs.next()){
				// Columns 1 to 3 are the tcode's id, name and description, in the order of the
				// SELECT.
				umTcodes.add(Tcode.create(rs.getInt(1),rs.getString(2),rs.getString(3)));
				umTcodeNamesTmp.add(rs.getString(2));
			}
			rs.close();
			umTcodeNames = umTcodeNamesTmp.toArray(Utils.EMPTYSTRINGARRAY);
			tcount = umTcodes.size()	; //set up tcount
		}catch(Exception e){
			Log.log("cn.Role.getUMTcodes() loading UM tcodes FAILED!");
			Log.logException(e);
		}
	}
	
	
	/**
	 * -1 means not computed. setTcodeCount can preset it, which skips the tcode load in
	 * getTcodeCount.
	 */
	private int tcount = -1;
	public void setTcodeCount(int tcount){
		this.tcount = tcount;
	}
	/**
	 * A composite role sums its children's counts recursively. For example, children with 2 and 1
	 * tcodes give 3, duplicates included. A single role loads its tcode list and uses its size.
	 */
	public int getTcodeCount(){
		if (tcount < 0){
			if (isComposite){
				tcount = 0;
				for (UsageRole role : getCompositeChildren()){
					tcount += role.getTcodeCount();
				}
			}else{
				tcount = getUMTcodes().size();
			}
		}
		return tcount;
	}
	
	/**
	 * Linear, case-sensitive scan of the names. A null tcode throws NullPointerException from
	 * contentEquals.
	 */
	public boolean hasTcode(String tcode){
		for(String tcodeInRole : getUMTcodeNames() ) //also loads the tcode list
			if (tcode.contentEquals(tcodeInRole) )
				return true;
		return false;
	}
	
	/**
	 * -1 means unknown. setUserCount or loadUsers can set it directly.
	 */
	private int ucount = -1;
	public void setUserCount(int ucount){
		this.ucount = ucount ;
	}
	public static long timeSpentLoadingUserCount = 0;
	private static PreparedStatement PS_loadUserCount = null;
	/**
	 * Counts the um_user_role rows for this id through DB.preparedStatementGetCount and caches the
	 * value in ucount.
	 */
	public int getUserCount(){ //this can be slow
		long startTime = System.currentTimeMillis();
		if (ucount < 0){
			if (PS_loadUserCount == null){
				String sql = "SELECT COUNT(user_id) AS c FROM um_user_role WHERE role_id = ? ;";
				Log.log("cn.Role getUserCount preparing statement: " + sql);
				PS_loadUserCount = DB.prepareStatement(sql);
			}
			try{
				PS_loadUserCount.setInt(1, id);
			}catch(Exception e){
				Log.log("cn.Role getUserCount FAILED!");
				Log.logException(e);
			}
			ucount = DB.preparedStatementGetCount(PS_loadUserCount);
		}
		// Elapsed time is added on every call, including cached ones that skip the query.
		timeSpentLoadingUserCount += (System.currentTimeMillis() - startTime);
		return ucount;
	}
	
	private String[] usernames = null;
	public String[] getUserNames(){
		if (usernames == null)
			getUsers(); //loads users and usernames
		return usernames;
	}
	
	private SapUser[] userRoleAssigned = null;
	public SapUser[] getUsers(){ //might be slow
		if (userRoleAssigned == null)
			loadUsers(this);
		return userRoleAssigned ;
	}
	
	public static long timeSpentLoadingUsers = 0;
	private static PreparedStatement ps_getUsers = null;
	/**
	 * Builds one SapUser per row, using the role's system and client. It then stores the users,
	 * their names and their count on the role. After a failure, the rows read so far (possibly
	 * none) are still stored, so the query is not repeated.
	 */
	private static void loadUsers(UsageRole role){
		long startTime = System.currentTimeMillis();
		if (ps_getUsers == null){
			String sql = "SELECT u.id, u.user FROM um_user AS u INNER JOIN um_user_role AS ur ON ur.user_id = u.id WHERE ur.role_id = ? AND u.um_delete = 0 AND ur.um_delete = 0;";
			Log.log("cn.Role loadUsers preparing statement:\n" + sql);
			ps_getUsers = DB.prepareStatement(sql);
		}
		ArrayList<SapUser> users = new ArrayList<SapUser>();
		ArrayList<String> usernames = new ArrayList<String>();
		try {
			ps_getUsers.setInt(1, role.id);
			ResultSet rs = ps_getUsers.executeQuery();
			while (rs.next()){
				users.add(SapUser.createUser(rs.getInt(1),rs.getString(2), role.system, role.client));
				usernames.add(rs.getString(2));
			}
			rs.close();
		}catch (Exception e){
			Log.log("cn.Role loadUsers FAILED!");
			Log.logException(e);
		}
		role.userRoleAssigned = users.toArray(new SapUser[0]);
		role.usernames = usernames.toArray(Utils.EMPTYSTRINGARRAY);
		// Overwrites any count set earlier, so ucount matches the loaded list.
		role.ucount = role.userRoleAssigned.length; //update user count
		UsageRole.timeSpentLoadingUsers += (System.currentTimeMillis() - startTime);
	}
	
	/**
	 * Keyed by the tcode string alone. The array for a tcode is computed once and then returned
	 * from here.
	 */
	private static HashMap<String, UsageRole[]> rolesByTcode = new HashMap<String, UsageRole[]>(); 
	/**
	 * The first lookup of a tcode calls hasTcode on each role, which can run one tcode query per
	 * role that is not loaded yet.
	 */
	public static UsageRole[] getRolesWithTcode(String tcode, String system, String client){
		if (!rolesByTcode.containsKey(tcode)){
			ArrayList<Role> rolesWtcode =  new ArrayList<Role>();
			for (UsageRole role : getAllRoles(system, client)){
				if (role.hasTcode(tcode))
					rolesWtcode.add(role);
			}
			// Converting to UsageRole[] works because every element added is a UsageRole, although
			// the list is typed Role.
			rolesByTcode.put(tcode, rolesWtcode.toArray(UsageRole.EMPTY_ROLEARRAY));
		}
		return rolesByTcode.get(tcode);
	}
	
	
	private static boolean allNotLoaded = true;
	/**
	 * Loads the roles of this system and client that are not yet registered. It then returns every
	 * registered role, in the map's iteration order.
	 */
	private static UsageRole[] getAllRoles(String system, String client){
		if (allNotLoaded){
			Integer[] loadedRoleIds = loadedRoles.keySet().toArray(new Integer[0]);
			//convert loadedIds to quoted list ready to use for insertion into sql data field
			ArrayList<String> sids = new ArrayList<String>();
			for (Integer i : loadedRoleIds)
				sids.add(i.toString());
			// When no roles are registered, the string is empty and the NOT IN clause is left out,
			// because an empty list is not valid SQL.
			String loadedIds = Utils.toQuotedString(sids.toArray(Utils.EMPTYSTRINGARRAY));
			String sql = "SELECT id, `type`, `role`, `description`, `license_category_id` FROM um_role WHERE `system` = ? AND `client` = ? AND um_delete = 0 " + (loadedIds.length() > 0 ? "AND id NOT IN (" + loadedIds + ")" : "");
			try{
				PreparedStatement ps = DB.prepareStatement(sql);
				ps.setString(1, system);
				ps.setString(2, client);
				ResultSet rs = ps.executeQuery();
				while (rs.next()){
					int role_id = rs.getInt(1);
					// A type value of "C" marks a composite role. Any other value gives a single
					// role.
					UsageRole role = new UsageRole(role_id, rs.getString(3), rs.getString(4), rs.getString(2).contentEquals("C"), system, client, rs.getInt(5));
					loadedRoles.put(role_id, role); //automatically updates the loadedRoles list
				}
				rs.close();
				ps.close();
			}catch(SQLException e){
				Log.log("UsageRole getAllRoles failed!");
				Log.logException(e);
			}
		}
		Integer[] loadedRoleIds = loadedRoles.keySet().toArray(new Integer[0]);
		UsageRole[] allRoles = new UsageRole[loadedRoleIds.length];
		for (int i = 0; i < loadedRoleIds.length; i++)
			allRoles[i] = loadedRoles.get(loadedRoleIds[i]);
		return allRoles;
	}
	
	/**
	 * Queries only the ids missing from the registry, all in one statement. It returns an array
	 * aligned with role_ids. For example, with [4,9] and only 4 registered, only 9 is queried. If
	 * 9 is not returned (deleted or in another system), roles[1] is null.
	 */
	private static UsageRole[] getRoles(String system, String client, int[] role_ids){
		//which role ids are missing
		ArrayList<String> sids = new ArrayList<String>();
		for (int role_id : role_ids)
			if (! loadedRoles.containsKey(role_id))
				sids.add("" + role_id);
		String loadIds = Utils.toQuotedString(sids.toArray(Utils.EMPTYSTRINGARRAY));
		if (loadIds.length() > 0){
			String sql = "SELECT id, `type`, `role`, `description`, `license_category_id` FROM um_role WHERE `system` = ? AND `client` = ? AND um_delete = 0 AND id IN (" + loadIds + ")";
			try{
				PreparedStatement ps = DB.prepareStatement(sql);
				ps.setString(1, system);
				ps.setString(2, client);
				ResultSet rs = ps.executeQuery();
				while (rs.next()){
					int role_id = rs.getInt(1);
					UsageRole role = new UsageRole(role_id, rs.getString(3), rs.getString(4), rs.getString(2).contentEquals("C"), system, client, rs.getInt(5));
					loadedRoles.put(role_id, role); //automatically updates the loadedRoles list
				}
				rs.close();
				ps.close();
			}catch(SQLException e){
				Log.log("UsageRole getAllRoles failed!");
				Log.logException(e);
			}
		}
		//all role ids present now
		UsageRole[] roles = new UsageRole[role_ids.length];
		for (int i = 0; i < role_ids.length; i++)
			roles[i] = loadedRoles.get(role_ids[i]);
		return roles;
	}
	
	private static PreparedStatement PS_getRolesForUser = null; 
	/**
	 * Reads the role ids assigned to the user in the user's system and client, then resolves them
	 * through getRoles, so ids not found give null entries. On an SQL error it returns the shared
	 * empty array.
	 */
	public static UsageRole[] getRolesForUser(SapUser user){
		if (PS_getRolesForUser == null)
			PS_getRolesForUser = DB.prepareStatement("SELECT role_id FROM um_user_role WHERE `system` = ? AND `client` = ? AND um_delete = 0 AND user_id = ?;");
		try{
			PS_getRolesForUser.setString(1, user.system);
			PS_getRolesForUser.setString(2, user.client);
			PS_getRolesForUser.setInt(3, user.getId());
			int[] role_ids = DB.preparedStatementGetOneIntColumn(PS_getRolesForUser);
			return getRoles(user.system, user.client, role_ids);
		}catch(SQLException e){
			Log.log("um.UsageRole getRolesForUser FAILED!");
			Log.logException(e);
			return EMPTY_ROLEARRAY;
		}
	}
	
}
