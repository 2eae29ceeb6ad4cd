/*
 * Loads license categories for one system and client from the license_category table, caches them,
 * and picks the most expensive category across a set of roles. setSystemClient must be called
 * before any lookup, because SYSTEM and CLIENT are spliced into every query. getLicenseCategories
 * fills a static array once and getById searches it. getRolesAndCategories builds a
 * role-to-category map once through getById, and getLicenseCategoryIdOfHighestCostRole reads that
 * map. Neither cache is reset when setSystemClient is called again.
 */
package um;

import cn.DB;
import cn.Log;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class LicenseCategory {
	
	private int id;
	private String category;
	private int cost;

	private LicenseCategory(int id, String category, int cost, boolean dash_incl, String dash_abbr, String license_map_su01, int license_category_consolidated_id) {
		this.id = id;
		this.category = category;
		this.cost = cost;
	}

	public int getId() {
		return id;
	}

	public int getCost() {
		return cost;
	}

	public String getName() {
		return category;
	}
	
	/**
	 * Loaded lazily on the first call and kept for the life of the class; later calls return the
	 * same array.
	 */
	private static LicenseCategory[] licenseCategories = null;
	public static LicenseCategory[] getLicenseCategories() {
		if(licenseCategories == null) {
			ResultSet rs = DB.getData("SELECT * FROM license_category WHERE `system` ='"+SYSTEM+"' AND client='"+CLIENT+"';");
			// The array is sized from the row count before reading, so each row fills the next
			// slot; if reading fails midway, the remaining slots stay null and the array is still
			// cached.
			LicenseCategory[] lcs = new LicenseCategory[DB.resultSetGetSize(rs)];
			int i = 0;
			try {
				while(rs.next()) {
					Log.log("Loading list of license categories. Creating '"+rs.getString("category")+"'.");
					lcs[i++] = new LicenseCategory(rs.getInt("id"), rs.getString("category"), rs.getInt("cost"), rs.getBoolean("dash_incl"), rs.getString("dash_abbr"), rs.getString("license_map_su01"), rs.getInt("license_category_consolidated_id"));
				}
				rs.close();
			} catch (SQLException e) {
				Log.log("FAILED! LicenseCategory loading license categories.");
				Log.logException(e);
			}
			licenseCategories = lcs;
			Log.log("Loaded list of "+lcs.length+" license categories.");
		}
		return licenseCategories;
	}
	
	/**
	 * Builds three fixed categories with ids -1 to -3 and cost 0 on every call; they are not in
	 * the cached array, so getById never finds them.
	 */
	public static LicenseCategory[] getPseudoLicenseCategories() {
		LicenseCategory[] lcs = new LicenseCategory[3];
		lcs[0] = new LicenseCategory(-1, "No usage", 0, true, "No usage", "", 0);
		lcs[1] = new LicenseCategory(-2, "Usage w/o role", 0, true, "Usage w/o role", "", 0);
		lcs[2] = new LicenseCategory(-3, "WebDynpro usage only", 0, true, "WebDynpro usage only", "", 0);
		return lcs;
	}
	
	private static HashMap<Integer, LicenseCategory> rolesAndCategories = null;
	
	private static HashMap<Integer, LicenseCategory> getRolesAndCategories() {
		if(rolesAndCategories == null) {
			rolesAndCategories = new HashMap<Integer, LicenseCategory>();
			// Only roles of the current system and client that are not marked deleted are read;
			// each role id maps to the object from getById, which is null if that category id is
			// not in the loaded array.
			ResultSet rs = DB.getData("SELECT r.id AS role_id, lc.id AS license_category_id FROM um_role AS r JOIN license_category AS lc ON r.license_category_id=lc.id AND r.system = '"+SYSTEM+"' AND r.client = '"+CLIENT+"' WHERE r.system = '"+SYSTEM+"' AND r.client = '"+CLIENT+"' AND r.um_delete = 0 ;");
			try {
				while(rs.next()) {
					rolesAndCategories.put(rs.getInt("role_id"), getById(rs.getInt("license_category_id")));
				}
				rs.close();
			} catch (SQLException e) {
				Log.log("FAILED! LicenseCategory getting license categories.");
				Log.logException(e);
			}
		}
		return rolesAndCategories;
	}
	
	public static LicenseCategory getById(int id) {
		for(LicenseCategory lc : getLicenseCategories()) {
			if(lc.id == id) { return lc; }
		}
		Log.log("LicenseCategory getById is returning NULL for id:"+id+"  "+SYSTEM+" / "+CLIENT);
		return null;
	}

	private static String SYSTEM; private static String CLIENT;
	public static void setSystemClient(String system, String client) {
		SYSTEM = system;
		CLIENT = client;
		Log.log("um.LicenseCategory.setSystemClient("+system+"/"+client+")");
	}
	
	/**
	 * Returns the id of the most expensive category among the given roles, or 0 if none of them
	 * has a known category. Starting highCost at -1 lets a cost-0 category still win, and with
	 * strict > the first role reaching the top cost keeps it. Example: roles 7 (cost 100, category
	 * 3), 9 (cost 250, category 5) and an unmapped 11 give 5.
	 */
	public static int getLicenseCategoryIdOfHighestCostRole(int[] role_ids) {
		int cat_id = 0; int highCost = -1;
		for(int role_id :role_ids) {
			if(getRolesAndCategories().containsKey(role_id)) {
				LicenseCategory lc = getRolesAndCategories().get(role_id);
				if(lc != null && lc.cost > highCost) {
					highCost = lc.cost;
					cat_id = lc.id;
				}
			}
		}
		return cat_id;
	}
	
	
}
