package ac.analysis;

import cn.DB;
import cn.Log;
import cn.SapUser;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * The users class for analysis.
 */
public class AnalysisUser extends SapUser {
	public static final AnalysisUser[] EMPTYARRAY = new AnalysisUser[0];
	
	private static long timeSpentLoading = 0;
	
	/**
	 * @return The total time in milliseconds spent loading and parsing AnalysisUsers.
	 */
	public static long getTimeSpentLoading() {
		// The counter is kept in nanoseconds and converted here, so 2,500,000 ns is reported as 2
		// ms.
		return TimeUnit.NANOSECONDS.toMillis(timeSpentLoading);
	}
	
	
	/**
	 * A flag indicating whether this is a "dummy" user. [not read from the DB].
	 */
	public final boolean isDummyUser;
	
	/**
	 * A flag to indicate whether *any* of this user's roles will be affected by org level changes.
	 */
	public final boolean hasOrgLevels;
	
	/**
	 * All the roles assigned to this user.
	 */
	public final AnalysisRole[] roles;
	
	/**
	 * A hash representing all the roles.
	 */
	public final String hash;
	
	
	/**
	 * Reference user assigned to this user.
	 */
	public final String referenceUser;
	
	
	/**
	 * Creates a dummy, for initial analysis.
	 * @param username
	 * @param system
	 * @param client
	 * @param role
	 */
	public AnalysisUser(String username, String system, String client, AnalysisRole role) {
		// Dummy users get ID 0 and exactly one role, so toString can read roles[0].
		super(username, system, client);
		isDummyUser = true;
		referenceUser = "";
		id = 0;
		roles = new AnalysisRole[]{role};
		hash = "" + role.id;
		// The hash for a dummy user is just the single role ID, for example "42".
		hasOrgLevels = role.hasOrgLvlAuthEntries;
	}
	
	
	/**
	 * Creates an analysis user object based on the data provided.
	 * @param id
	 * @param username
	 * @param system
	 * @param client
	 * @param role_hash
	 * @param reference_user
	 */
	protected AnalysisUser(int id, String username, String system, String client, String role_hash, String reference_user) {
		super(id, username, system, client);
		isDummyUser = false;
		
		// Adds the reference users roles to the user.
		if(!Utils.isEmpty(reference_user)) {
			// Reference user roles are merged into the user's own; if the reference hash is empty,
			// the user's own hash is used unchanged.
			String ru_hash = ReferenceUser.getReferenceUser(reference_user, this.system, this.client);
			if(!Utils.isEmpty(role_hash) && !Utils.isEmpty(ru_hash)) {
				role_hash = hash_merge(role_hash, ru_hash);
			}
			else if(Utils.isEmpty(role_hash) && !Utils.isEmpty(ru_hash)) {
				role_hash = ru_hash;
			}
			// referenceUser keeps the name even when no roles were found for it.
			referenceUser = reference_user;
			
		} else {
			referenceUser = "";
		}
		
		roles = Utils.isEmpty(role_hash) ? AnalysisRole.EMPTY_ROLEARRAY : AnalysisRole.getRolesFromHash(role_hash);
		ArrayList<String> hashData = new ArrayList<>();
		boolean hasOL = false;
		// Null roles are logged and left out of the hash but remain in roles, so code reading
		// roles must check for null.
		for(AnalysisRole r : roles) {
			if(r == null) {
				Log.log("Analysis user " + this.toString() + " found a NULL value role in " + roles.length + " roles.");
			} else if(r.hasOrgLvlAuthEntries) {
				hasOL = true;
				// Both branches add the ID; the only difference is that this one sets the org
				// level flag.
				hashData.add(r.id + "");
			} else {
				hashData.add(r.id + "");
			}
		}
		
		// The hash lists IDs that remain after composite children are removed, so it can be
		// shorter than the input hash.
		hash = hashData.size() > 0 ? String.join(",", hashData.toArray(Utils.EMPTYSTRINGARRAY)) : "";
		hasOrgLevels = hasOL;
	}
	
	
	/**
	 * Outputs a string describing the user.
	 */
	@Override
	public String toString() {
		if(isDummyUser) 
			return username + " (" + system + " / " + client + ") " + hash + "\t" + (roles[0].assignments >= 0 ? roles[0].assignments : "");
		else if(referenceUser.length() > 0)
			return username + " (" + id + " " + system + " / " + client + ") " + referenceUser + ", " + hash;	
		
		return username + " (" + id + " " + system + " / " + client + ") " + hash;
	}
	
	
	private static PreparedStatement PS_LOAD_AnalysisUser = null;
	/**
	 * Load roles from the DB and parse them into an AnalysisUser object.
	 * @param user_id
	 * @param role_hash
	 * @param system
	 * @param client
	 * @return An AnalysisUser or {@value null} if everything went horribly wrong :)
	 */
	public static final AnalysisUser getById(int user_id, String role_hash, String system, String client) {
		
		// Prepared lazily once and shared, so concurrent calls would overwrite each other's
		// parameter.
		if(PS_LOAD_AnalysisUser == null) {
			PS_LOAD_AnalysisUser = DB.prepareStatement("SELECT \tum_user.user, um_user.ref_user, um_user.first_name, um_user.last_name,\n"
					+ "	um_user.mail, um_user.user_group, um_user.license_type, um_user.locked, um_user.type\n"
					+ "FROM um_user\n"
					+ "WHERE um_user.id = ?;");
		}
		
		long startTime = System.nanoTime();
		try {
			PS_LOAD_AnalysisUser.setInt(1, user_id);
			
			try(ResultSet rs = PS_LOAD_AnalysisUser.executeQuery()) {
				// When this branch returns, the time is counted; a missing user returns null without
				// being timed.
				if(rs.next()) {
					AnalysisUser au = new AnalysisUser(user_id, rs.getString(1), system, client, role_hash, rs.getString(2));
					au.setFirstName(rs.getString(3));
					au.setLastName(rs.getString(4));
					au.setMail(rs.getString(5));
					au.setUserGroup(rs.getString(6));
					au.setLicenseType(rs.getString(7));
					au.setLocked(rs.getString(8));
					au.setUserType(SapUser.getUserTypeText(rs.getString(9)));
				
					timeSpentLoading += System.nanoTime() - startTime;
					return au;
				}
			}
		}
		catch(Exception e) {
			Log.log("AnalysisUser getById FAILED for id " + user_id);
			Log.logException(e);
		}
		
		
		
		return null;
	}
	
	// ------------------------------------------------------------
	//  Internal methods
	// ------------------------------------------------------------
	
	
	private static String hash_merge(String role_hash, String ref_hash) {
		Collection<Integer> role_ids = Utils.intArrayToIntegerList(Utils.getIdsFromString(role_hash));
		Collection<Integer> ref_ids = Utils.intArrayToIntegerList(Utils.getIdsFromString(ref_hash));
		
		// The merged IDs are deduplicated, so an ID held both directly and through the reference
		// user appears once.
		Collection<Integer> new_ids = Utils.mergeCollections(role_ids, ref_ids);
		new_ids = Utils.unique(new_ids);
		return Utils.integerListToString(new_ids);
	}
	
	
	
	
	
	
}
