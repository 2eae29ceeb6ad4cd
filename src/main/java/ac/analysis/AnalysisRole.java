package ac.analysis;

import cn.Config;
import cn.DB;
import cn.Log;
import cn.Role;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Roles are cached process-wide in loadedRoles, and the loaders share static lists and statements,
 * so this class is not meant for concurrent use.
 */
public class AnalysisRole extends Role {
	private static final String S_REMOVING_DUPLICATE_ASSIGNMENTS = "Removing duplicate %s assignments ...";
	private static final String S_REMOVING_ASSIGNMENT = "Removing duplicate assignment %s";
	private static final String S_COMPOSITE_ADDING_ROLE = "Composite role %s added role %s.";
	
	
	/**
	 * An empty array with an AnalysisRole.
	 */
	public static final AnalysisRole[] EMPTY_ROLEARRAY = new AnalysisRole[0];
	
	/**
	 * A collection of all the roles loaded so far. Prevents loading the same role twice.
	 */
	private static final HashMap<Integer, AnalysisRole>loadedRoles = new HashMap<>();
	
	
	public final AuthorizationEntry[] authorizationEntries;
	
	public final AnalysisRole[] compositeChildren; // if isComposite then this variable contains the children.
	
	
	/**
	 * Get or create the role identified by the provided ID.
	 * @param role_id
	 * @param name
	 * @param description
	 * @param sapStarCategory
	 * @param isComposite
	 * @param system
	 * @param client
	 * @return
	 */
	public static AnalysisRole create(int role_id, String name, String description, int sapStarCategory, boolean isComposite, String system, String client) {
		// The first call for an ID wins; later calls with other name, system or client values get
		// the cached role unchanged.
		if(!loadedRoles.containsKey(role_id)) {
			AnalysisRole role = new AnalysisRole(role_id, name, description, sapStarCategory, isComposite, system, client);
			loadedRoles.put(role_id, role);
		}
		
		return loadedRoles.get(role_id);
	}
	
	
	/**
	 * Indicates whether this role has authorization entries that can be affected by org level changes.
	 */
	public boolean hasOrgLvlAuthEntries = false;
	
	/**
	 * The number of users this role is assigned to.
	 */
	public int assignments = -1;
	
	
	/**
	 * Create initial analysis role from {@link Role} information.
	 * @param id
	 * @param name
	 * @param description
	 * @param sapStarCategory
	 * @param isComposite
	 */
	public AnalysisRole(int id, String name, String description, int sapStarCategory, boolean isComposite, String system, String client) {
		super(id, name, description, isComposite, system, client);
		setSapStarStep(sapStarCategory);
		
		// A role is either single (authorizationEntries set, compositeChildren null) or composite
		// (the reverse); code reading either field must check isComposite first.
		authorizationEntries = isComposite ? null : loadAuthorizations(this);
		// Children are created through create(), so they land in loadedRoles before the composite
		// itself is put there by create().
		compositeChildren = isComposite ? loadCompositeRoles(this, true) : null;
	}
	
	
	
	// -------------------------------------------------------------------------------------
	//  Role retrieving methods
	
	
	/**
	 * Get or create roles from the hash
	 * @param role_hash
	 * @return The roles; entries are NULL for roles that could not be retrieved.
	 */
	public static final AnalysisRole[] getRolesFromHash(String role_hash) {
		ArrayList<AnalysisRole> roles = new ArrayList<>();
		
		int[] role_ids = Utils.getIdsFromString(role_hash);
		for(int i=0; i<role_ids.length; i++) {
			// A role that is absent from the DB stays absent from loadedRoles, so null is added to
			// the list and the role is queried again on every later call.
			if(!loadedRoles.containsKey(role_ids[i]))
				loadSingleId(role_ids[i]);
			roles.add(loadedRoles.get(role_ids[i]));			
		}
		
		// If any composite role contains any of the single roles we already have, then remove them from the list.
		
		ArrayList<AnalysisRole> duplicates = new ArrayList<>();
		for(AnalysisRole ar : roles) {
			
			// Null entries are skipped here, but they remain in the returned array.
			if(ar != null && ar.isComposite) {
				for(AnalysisRole cc : ar.compositeChildren) { // Composites child roles.
					
					// contains() uses equals(); because every child came from create(), it is the
					// same cached instance as the one in roles. For roles 5 and 12 where composite
					// 12 holds 5, role 5 is dropped and only 12 remains.
					if(roles.contains(cc)) {
						duplicates.add(cc);
					}
					
				}				
			}
			
		}
		
		// Remove all duplicate entries.
		if(duplicates.size()>0) {
			Log.debug(String.format(S_REMOVING_DUPLICATE_ASSIGNMENTS, duplicates.size()));
			for(AnalysisRole r : duplicates) {
				Log.debug(String.format(S_REMOVING_ASSIGNMENT, r.toString()));	
			}
			
			// removeAll drops every occurrence, so an ID listed twice in the hash disappears
			// entirely if a composite also covers it.
			roles.removeAll(duplicates);
		}
		
		return roles.toArray(EMPTY_ROLEARRAY);
	}
	
	
	/**
	 * Attempts to load the role with the provided ID.
	 * @param id
	 */
	private static void loadSingleId(int id) {
		// The ID is an int, so quoting it into the SQL text cannot inject anything; a new
		// statement is prepared per call.
		String idString = "'" + id + "'";
		PreparedStatement PS_load_role = DB.prepareStatement("SELECT id, `role`, `type`, `description`, `star_category_step`, `system`, `client` FROM um_role WHERE id IN (" + idString + ");");
		
		try {
			ResultSet rs = PS_load_role.executeQuery();
			while(rs.next()) {
				int role_id = rs.getInt(1);
				// The type column must not be null, or contentEquals throws and the remaining rows
				// are skipped by the catch.
				AnalysisRole.create(
					role_id,
					rs.getString("role"),
					rs.getString("description"),
					rs.getInt("star_category_step"),
					rs.getString("type").contentEquals("C"),
					rs.getString("system"),
					rs.getString("client"));
			}
			rs.close();
		} catch (Exception e) {
			Log.log("AnalysisRole failed at getRoles().");
			Log.logException(e);
		}
		
	}
	
	
	
	// -------------------------------------------------------------------------------------
	//  Authorizations and organization level values.
	
	
	
	private static final PreparedStatement LoadAuthorizations = DB.prepareStatement(""
			+ "SELECT sod_auth_object.id AS object_id, sod_auth_field.id AS field_id, low, high, auth, um_role_auth.field AS `field` "
			+ "FROM um_role_auth \n"
			+ "LEFT JOIN sod_auth_object ON sod_auth_object.object = um_role_auth.object AND sod_auth_object.system = ? AND sod_auth_object.client = ? \n"
			+ "LEFT JOIN sod_auth_field ON sod_auth_field.field = um_role_auth.field AND sod_auth_field.system = ? AND sod_auth_field.client = ? \n"
			+ "WHERE role_id = ? AND um_delete=0 AND IFNULL(CHAR_LENGTH(TRIM(low)), 0) > 0 ORDER BY auth, object_id, field_id;");
	
	
	/**
	 * These scratch lists are shared by every load, so loadAuthorizations and
	 * addOrgLvlAuthorizations must run one at a time and in this order; tmpEntries carries the
	 * result from one to the other.
	 */
	private static final ArrayList<AuthorizationEntry> tmpEntries = new ArrayList<>();
	private static final ArrayList<Authorization> auths = new ArrayList<>();
	private static final ArrayList<OrgLevelAuthorization> orgLevelAuths = new ArrayList<>();
	private static AuthorizationEntry[] loadAuthorizations(AnalysisRole role) {
		long start = System.nanoTime();
		tmpEntries.clear();
		auths.clear(); // Make sure this is clear to begin with.
		
		try {
			LoadAuthorizations.setString(1, role.system);
			LoadAuthorizations.setString(2, role.client);
			LoadAuthorizations.setString(3, role.system);
			LoadAuthorizations.setString(4, role.client);
			LoadAuthorizations.setInt(5, role.id);
			
			ResultSet rs = LoadAuthorizations.executeQuery();
			
			// Rows arrive ordered by auth then object_id, so a change in either marks the end of
			// one entry. With rows (A,1),(A,1),(A,2),(B,2) this gives three entries of sizes 2, 1
			// and 1.
			String currentAuth = "";
			int current_object_id = -1;
			while(rs.next()) {
				String auth = rs.getString(5);
				int object_id = rs.getInt(1);
				// auth must not be null; a null value throws, and the entries collected so far are
				// still passed on to the org level step.
				if(!auth.contentEquals(currentAuth) || object_id != current_object_id) {
					if(auths.size() > 0) {
						AuthorizationEntry ae = new AuthorizationEntry(role, current_object_id, auths.toArray(Authorization.EMPTYARRAY));
						tmpEntries.add(ae);
						auths.clear();
					}
					
					currentAuth = auth;
					current_object_id = object_id;
				}
				
				int field_id = rs.getInt(2);
				String low = rs.getString(3).trim();
					// A stored literal of a quoted single space means an empty low value.
					low = low.contentEquals("' '") ? "" : low;
				Authorization a = Authorization.create(
					object_id,
					field_id,
					low,
					rs.getString(4).trim()
				);
				auths.add(a);
			}
			if(auths.size() > 0) {
				AuthorizationEntry ae = new AuthorizationEntry(role, current_object_id, auths.toArray(Authorization.EMPTYARRAY));
				tmpEntries.add(ae);
				auths.clear();
			}
			
			rs.close();
		} catch (Exception e) {
			Log.log("Failed while retrieving authorizations for role #" + role.id + " " + role.name);
			Log.logException(e);
		}
		// timeSpentLoading is not declared in this class, so it is inherited.
		timeSpentLoading += System.nanoTime() - start;
		// The result depends on tmpEntries still holding this role's entries; nothing may reuse
		// tmpEntries before this call returns.
		return addOrgLvlAuthorizations(role);
	}
	
	
	
	
	private static final PreparedStatement PS_ORG_LEVEL = DB.prepareStatement(""
			+ "SELECT varbl, low, high FROM um_role_org_lvl AS ro \n"
			+ "JOIN org_lvl AS o ON ro.org_lvl_id = o.id \n"
			+ "WHERE	ro.role_id = ? AND ro.um_delete=0 AND ro.system = ? AND ro.client = ? ;");
	
	private static final ArrayList<AuthorizationEntry> needsRemoval = new ArrayList<>();
	
	private static AuthorizationEntry[] addOrgLvlAuthorizations(AnalysisRole role) {
		// Prepare org level entries.
		orgLevelAuths.clear();
		
		try {
			PS_ORG_LEVEL.setInt(1, role.id);
			PS_ORG_LEVEL.setString(2, role.system);
			PS_ORG_LEVEL.setString(3, role.client);
			
			ResultSet rs = PS_ORG_LEVEL.executeQuery();
			
			while(rs.next()) {
				// Both low and high are trimmed, so null values in either column end the reading
				// of org level rows.
				String low = rs.getString("low").trim();
				orgLevelAuths.add(
					new OrgLevelAuthorization(
						rs.getString("varbl"),
						low,
						rs.getString("high").trim())
				);
			}
			
			rs.close();
		} catch (Exception e) {
			Log.log("AnalysisRole failed while adding addOrgLvlAuthorizations.");
			Log.logException(e);
		}
		
		
		// Change the actual entries so that its possible to track changes.
		ArrayList<Authorization> newValues = new ArrayList<>();
		ArrayList<OrgLevelAuthorization> tmpSwitched = new ArrayList<>();
		// This section (up to ** #1) is for replacing variables.
		for(OrgLevelAuthorization orgLevelAuth : orgLevelAuths) {
			
			for(AuthorizationEntry ae : tmpEntries) {
				
				for(int j=0; j< ae.authorizations.length; j++) { // compare authorization values to the data from org level.
					
					// A field whose low value equals the org level variable name is a placeholder
					// to be filled in.
					if(ae.authorizations[j].low.contentEquals(orgLevelAuth.varbl)) { // If data from org level is found in the authorization entry ...
						// An empty org level value removes the whole entry, unless the field is
						// one that org level analysis includes.
						if(Utils.isEmpty(orgLevelAuth.low)) {  // If the role does not have a value for the org level then the entire entry will be removed.
							
							if(!OrgLevel.isIncludedField(ae.authorizations[j].field_id)) { // If a field is included in the org level then don't remove it.
								needsRemoval.add(ae);
							}
							
						} else { // If the role has a value for the org level then just replace the variable with the entered value.
							orgLevelAuth.setFieldId(ae.authorizations[j].field_id);
							// The replacement keeps the object and field IDs and takes low and
							// high from the org level row.
							Authorization newAuthorization = Authorization.create(ae.authorizations[j].object_id, ae.authorizations[j].field_id, orgLevelAuth.low, orgLevelAuth.high);
							newValues.add(newAuthorization);
							tmpSwitched.add(orgLevelAuth);
						}
					}
					
				}
				
				// The rebuilt entry holds the replaced values followed by all original
				// authorizations, placeholders included, and is marked as filled by a variable
				// when any replacement happened.
				if(newValues.size()>0 && !needsRemoval.contains(ae)) {
					// Add the authorizations that didn't change.
					for(Authorization a : ae.authorizations) {
						newValues.add(a);
					}
					
					// Add the newly replaced values to the entry.
					AuthorizationEntry newAe = new AuthorizationEntry(role, ae.authObject_id, newValues.toArray(Authorization.EMPTYARRAY), tmpSwitched.size() > 0);
					// Entries are replaced in place while tmpEntries is being iterated; set() does
					// not change the list size, so the loop keeps going.
					tmpEntries.set(tmpEntries.indexOf(ae), newAe);
					newValues.clear();
					tmpSwitched.clear();
				}
				
				
			}
			
			// Removal waits until the entry loop is done, because removing inside the loop would
			// break the iteration over tmpEntries.
			if(needsRemoval.size()>0) {
				Log.debug("Removing " + needsRemoval.size() + " authorization entries because no values was provided by org level field in " + role.name + " in AnalysisRole.addOrgLvlAuthorizations() 1");
				tmpEntries.removeAll(needsRemoval);
				needsRemoval.clear();
			}
			
		}
		// #1
		
		
		// This selection is for those entries that contain org level fields but are not replaced with org levels.
		if(Config.isFeature("orglvl_analysis", false)) {
			
			ArrayList<Authorization> monitoredAuthorizations = new ArrayList<Authorization>();
			for(AuthorizationEntry ae : tmpEntries) {
				
				for(Authorization a : ae.authorizations) {					
					// An org level field that is not included is dropped when it still has an
					// unfilled $ variable or an empty low value.
					if(OrgLevel.isOrgLevelField(a.field_id) && !OrgLevel.isIncludedField(a.field_id) && (a.low.contains("$") && !ae.filled_by_varbl || Utils.isEmpty(a.low))) {
						// ORG Level field that may need its values replaced by a real value   -// subtract those that aren't included OR entries that has a variable without value.
						Log.debug("AnalysisRole.addOrgLvlAuthorizations removing " + ae.toString() + " because of " + a.toString());
						needsRemoval.add(ae);
						
					} else if(OrgLevel.isMonitoredField(a.field_id) && !a.low.contains("$") && !a.low.contentEquals("*")) { // if a monitored field doesn't contain any variable 
						monitoredAuthorizations.add(a);
					}
				}
				
				
				// The monitored list is cleared after every entry, also one marked for removal, so
				// its values do not carry over to the next entry.
				if(monitoredAuthorizations.size()>0 && !needsRemoval.contains(ae)) {
					role.hasOrgLvlAuthEntries = true;
					ae.currentConflictingOrgLevelEntries = new ArrayList<>();
					ae.org_lvl_analysis = monitoredAuthorizations.toArray(Authorization.EMPTYARRAY);
				}
				monitoredAuthorizations.clear();
				
			}
			
			if(needsRemoval.size()>0) {
				Log.debug("Removing " + needsRemoval.size() + " authorization entries because no values was provided by org level field in " + role.name + " in AnalysisRole.addOrgLvlAuthorizations() 2");
				tmpEntries.removeAll(needsRemoval);
				needsRemoval.clear();
			}
			
		}
		
		// A new array is returned, so clearing tmpEntries later does not affect this role.
		return tmpEntries.toArray(AuthorizationEntry.EMPTYARRAY);
	}
	
	
	
	
	// -------------------------------------------------------------------------------------
	//  Composite role methods
	
	
		/**
		 * Loads the roles with the provided ID's.
		 * @param role_ids
		 * @param system
		 * @param client
		 */
		public static void loadIds(int[] role_ids, String system, String client) {
			if(role_ids.length>0) {
				String idString = Utils.toQuotedString(role_ids);
				// Unlike loadSingleId, system and client come from the caller and not from the
				// role row.
				PreparedStatement PS_load_roles = DB.prepareStatement("SELECT id, `role`, `type`, `description`, `star_category_step` FROM um_role WHERE id IN (" + idString + ");");
				
				try {
					ResultSet rs = PS_load_roles.executeQuery();
					while(rs.next()) {
						int role_id = rs.getInt(1);
						AnalysisRole.create(
							role_id,
							rs.getString("role"),
							rs.getString("description"),
							rs.getInt("star_category_step"),
							rs.getString("type").contentEquals("C"),
							system,
							client);
					}
					rs.close();
				} catch (Exception e) {
					Log.log("AnalysisRole failed at getRoles().");
					Log.logException(e);
				}
			}
		}
		
		
		private static PreparedStatement PS_LOAD_CHILDREN = null;
		private static final ArrayList<AnalysisRole> children = new ArrayList<>();
		/**
		 * Loads the roles making up a composite role. Updates composite_role as required if it contains an org level authorization. <br>
		 * Beware! keepRoles = TRUE will add the role to the loadedRoles collection in memory!
		 * @param composite_role
		 * @param keepRoles If set to TRUE the roles will be added to the loadedRoles collection. FALSE will cause roles to be created solely for this method.
		 * @return An array of roles. The array can contain roles not loaded into the loadedRoles collection! Which might cause consistency issues!
		 */
		protected static AnalysisRole[] loadCompositeRoles(AnalysisRole composite_role, boolean keepRoles) {
			// Prepared lazily on first use and then reused for every composite.
			if(PS_LOAD_CHILDREN == null)
				PS_LOAD_CHILDREN = DB.prepareStatement("SELECT r.id, r.role, r.description, r.star_category_step, r.system, r.client FROM um_role AS r JOIN um_role_comp AS rc ON rc.single = r.id AND rc.um_delete=0 AND r.um_delete = 0 WHERE rc.composite = ?;");
			
			// children is shared, and create() can recurse into loadCompositeRoles; the result is
			// copied into singles before anything else can clear it.
			children.clear();
			try {
				PS_LOAD_CHILDREN.setInt(1, composite_role.id);
				ResultSet rs = PS_LOAD_CHILDREN.executeQuery();
				
				while(rs.next()) {
					// With keepRoles false the children bypass loadedRoles, so they are separate
					// instances from any cached role with the same ID.
					if(keepRoles) {
						children.add(AnalysisRole.create(
								rs.getInt("id"),
								rs.getString("role"),
								rs.getString("description"),
								rs.getInt("star_category_step"),
								false,
								rs.getString("system"),
								rs.getString("client")
							)
						);
					} else {
						children.add(new AnalysisRole(
								rs.getInt("id"),
								rs.getString("role"),
								rs.getString("description"),
								rs.getInt("star_category_step"),
								false,
								rs.getString("system"),
								rs.getString("client")
							)
						);
					}
				}
				
				rs.close();
			} catch (Exception e) {
				Log.log("ac.analysis.AnalysisRole.loadCompositeRoles() FAILED to load children of composite role: " + composite_role.toString());
				Log.logException(e);
			}
			
			// Null children would leave trailing null slots, because i counts only non-null roles.
			AnalysisRole[] singles = new AnalysisRole[children.size()];
			
			int i = 0;
			for(AnalysisRole single : children) {
				if(single != null) {
					singles[i++] = single;
					
					// The org level flag of a composite is the OR of its children's flags.
					if(single.hasOrgLvlAuthEntries) {
						composite_role.hasOrgLvlAuthEntries = true;
					}
					
					Log.log(String.format(S_COMPOSITE_ADDING_ROLE, composite_role.name, single.name));
				} else {
					Log.log("Composite role " + composite_role.name + " tried to add NULL role ");
				}
			}
			
			return singles;
		}
	
	
	
	
	@Override
	public String toString() {
		String roles = "";
		if(isComposite) {
			roles = " (";
			// compositeChildren is read only when isComposite is true, since otherwise it is null.
			for(AnalysisRole r : compositeChildren) {
				roles += r.toString() + ", ";
			}
			roles += ")";
		}
		
		return id + " " + name + " " + (isComposite ? "C" : "S") + " " + system + " / " + client + roles;
	}
	
	
}
