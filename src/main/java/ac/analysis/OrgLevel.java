/*
 * Keeps process-wide lists of organizational level field ids for one system and client, read from
 * the sod_analysis_varbl table: fields flagged for analysis (monitored), fields flagged
 * include_empty (included), and every listed field. loadOrgLevels fills the static arrays, and the
 * name getters load them on first use. The is...Field checks read the arrays only when the
 * orglvl_analysis feature is on and give fixed answers otherwise. setFieldsConsidered replaces the
 * monitored list with ids given by the caller.
 */
package ac.analysis;

import cn.Config;
import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class OrgLevel {	

	/**
	 * Loads first, then overwrites the monitored ids, so the given ids win over the table flags.
	 */
	public static void setFieldsConsidered(final String system,
			final String client,
			final int[] field_ids) {
		OrgLevel.loadOrgLevels(system, client);
		monitoredFieldIds = field_ids;
		Log.log("OrgLevel Organizational Levels monitored " + monitoredFieldIds.length + ".");
	}

	public static String[] getFieldNamesConsidered(final String system,
			final String client) {
		
		final ArrayList<String> fieldnames = new ArrayList<String>();

		if (!OrgLevel.isLoaded){
			OrgLevel.loadOrgLevels(system, client);
		}
		
		// Names come from AuthObject in the order of the stored ids.
		for (final int field_id: OrgLevel.monitoredFieldIds) {
			fieldnames.add(AuthObject.getFieldById(field_id));
		}

		return fieldnames.toArray(Utils.EMPTYSTRINGARRAY);
	}

	public static String[] getFieldNamesIncludeEmpty(final String system,
			final String client) {

		final ArrayList<String> fieldnames = new ArrayList<String>();

		if (!OrgLevel.isLoaded){
			OrgLevel.loadOrgLevels(system, client);
		}

		for (final int field_id: OrgLevel.includedFieldIds) {
			fieldnames.add(AuthObject.getFieldById(field_id));
		}
		return fieldnames.toArray(Utils.EMPTYSTRINGARRAY);
	}
	
	public static boolean isMonitoredField(final int field_id) {
		if (Config.isFeature("orglvl_analysis", false)) {
			return Utils.inArray(monitoredFieldIds, field_id);
		}
		return false;
	}

	/**
	 * With the feature off, every field counts as included, while the other two checks answer
	 * false.
	 */
	static boolean isIncludedField(final int field_id) {
		if (Config.isFeature("orglvl_analysis", false)) {
			return Utils.inArray(includedFieldIds, field_id);
		}
		return true;
	}

	static boolean isOrgLevelField(final int field_id) {
		if (Config.isFeature("orglvl_analysis", false)) {
			return Utils.inArray(orgLevelFieldIds, field_id);
		}
		return false;
	}


	/**
	 * Set once a load has run, even one that hit an error.
	 */
	private static boolean isLoaded = false;
	
	/**
	 * Null until the first load and non-null after it.
	 */
	private static int [] monitoredFieldIds = null;
	
	private static int[] includedFieldIds;

	private static int [] orgLevelFieldIds;


	/**
	 * Loads all org level fields.
	 */
	static void loadOrgLevels(String system, String client) {
		Log.log("OrgLevel loading fields for Organizational Levels.");
		final ArrayList<Integer> monitored = new ArrayList<Integer>();
		final ArrayList<Integer> included = new ArrayList<Integer>();
		final ArrayList<Integer> allFields = new ArrayList<Integer>();
		
		try {
			// The two flags are independent, so a field may be in both, one or neither of the
			// first two lists, and every row is added to the third.
			final PreparedStatement ps = DB.prepareStatement("SELECT field_id, include_empty, analysis FROM sod_analysis_varbl WHERE `system` = ? AND `client` = ?;");
			ps.setString(1, system);
			ps.setString(2, client);
			final ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				final int field_id = rs.getInt("field_id");
				
				if (rs.getBoolean("analysis")) {
					monitored.add(field_id);
				}
				
				if (rs.getBoolean("include_empty")) {
					included.add(field_id);
				}
				
				allFields.add(field_id);
			}
			rs.close();
			ps.close();
		} catch (final Exception e) {
			Log.log("OrgLevelEntry.getCurrentMonitoredOrgLvls Failed to load monitored org lvls for analysis!");
			Log.logException(e);
		}

		// Filled only while null, so later loads keep the first value, including ids from
		// setFieldsConsidered, even for another system or client.
		if (monitoredFieldIds == null){
			monitoredFieldIds = Utils.integerListToIntArray(monitored);
		}
		includedFieldIds = Utils.integerListToIntArray(included);
		orgLevelFieldIds = Utils.integerListToIntArray(allFields);
		
		Log.log("OrgLevel Organizational Levels monitored " + monitoredFieldIds.length + ".");
		Log.log("OrgLevel Organizational Levels included " + includedFieldIds.length + ".");
		Log.log("OrgLevel Organizational Levels existing " + orgLevelFieldIds.length + ".");
		
		OrgLevel.isLoaded = true;
	}
	
	/**
	 * Compares field id, low and high only; object id is ignored, so equal field values under
	 * different objects count as present.
	 */
	public static boolean isInList(Collection<Authorization> authorizationList,
			Authorization authorization) {
		for (Authorization a : authorizationList){
			if (a.field_id == authorization.field_id
					&& a.low.contentEquals(authorization.low)
					&& a.high.contentEquals(authorization.high)){
				return true;
			}
		}
		return false;
	}
}
