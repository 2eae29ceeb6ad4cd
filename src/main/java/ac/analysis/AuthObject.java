/*
 * Caches lookups of authorization object and field names and ids from sod_auth_object and
 * sod_auth_field in static maps, each filled on first request through a prepared statement that is
 * shared by every call. getIdFromName keys its cache by system, client and object name, and the
 * three start-object methods go through it. isS_Object and isS_Field only see the empty starting
 * arrays until loadS_OBJECTS and loadS_FIELDS have been called for a system and client. All state
 * is static, so every caller in the JVM shares the caches and the statements.
 */
package ac.analysis;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Cached lookups over sod_auth_object and sod_auth_field. The start objects are S_TCODE, S_START
 * and S_SERVICE; their start fields are TCD, AUTHOBJNAM and SRV_NAME.
 */
public class AuthObject {

	private static final String S_TCODE = "S_TCODE";
	private static final String S_START = "S_START";
	private static final String S_SERVICE = "S_SERVICE";

	/**
	 * Keyed by row id. A null value records an id that was looked up and not found, which is why
	 * the getters test containsKey rather than the value.
	 */
	private static final HashMap<Integer, String> FIELDS = new HashMap<>();
	private static final HashMap<Integer, String> OBJECTS = new HashMap<>();
	/**
	 * Keyed by "system/client/object", e.g. "S1/100/S_TCODE", so the same object name in another
	 * system or client is looked up separately; -1 records a miss.
	 */
	private static final HashMap<String, Integer> OBJECT_IDS = new HashMap<>();
	/**
	 * Ten field ids per object, with index 0 holding field1_id; all zeros when the row is missing
	 * or the query failed.
	 */
	private static final HashMap<Integer, int[]> OBJECT_FIELDS = new HashMap<>();
	/**
	 * Replaced by loadS_OBJECTS and loadS_FIELDS; until then both are empty arrays.
	 */
	private static int[] S_OBJECTS = Utils.EMPTYINTARRAY;
	private static int[] S_FIELDS = Utils.EMPTYINTARRAY;

	/**
	 * Prepared once when the class loads and reused by every call, so each use sets its parameters
	 * again.
	 */
	private static final PreparedStatement PS_FIELD = DB.prepareStatement("SELECT `field` FROM sod_auth_field WHERE id = ?;");
	private static final PreparedStatement PS_OBJECT = DB.prepareStatement("SELECT `object` FROM sod_auth_object WHERE id = ?;");
	private static final PreparedStatement PS_OBJECT_ID = DB.prepareStatement(
			"SELECT id FROM sod_auth_object WHERE `object` = ? AND `system` = ? AND `client` = ?;");
	private static final PreparedStatement PS_OBJECT_FIELDS = DB.prepareStatement("SELECT field1_id, field2_id, field3_id,"
			+ " field4_id, field5_id, field6_id, field7_id, field8_id, field9_id, field10_id FROM sod_auth_object WHERE id = ?;");

	/**
	 * @return The field name, or null when the id is unknown.
	 */
	public static String getFieldById(final int field_id) {
		if (!FIELDS.containsKey(field_id)) {
			FIELDS.put(field_id, getText(PS_FIELD, field_id));
		}
		return FIELDS.get(field_id);
	}

	/**
	 * @return The object name, or null when the id is unknown.
	 */
	public static String getNameFromId(final int object_id) {
		if (!OBJECTS.containsKey(object_id)) {
			OBJECTS.put(object_id, getText(PS_OBJECT, object_id));
		}
		return OBJECTS.get(object_id);
	}

	/**
	 * @return The id of the object in the system and client, or -1 when there is none.
	 */
	public static int getIdFromName(final String object, final String system, final String client) {
		final String key = system + "/" + client + "/" + object;
		if (!OBJECT_IDS.containsKey(key)) {
			try {
				PS_OBJECT_ID.setString(1, object);
				PS_OBJECT_ID.setString(2, system);
				PS_OBJECT_ID.setString(3, client);
				final int[] ids = DB.preparedStatementGetOneIntColumn(PS_OBJECT_ID);
				// Only the first id is kept when several rows match.
				OBJECT_IDS.put(key, ids.length > 0 ? ids[0] : -1);
			} catch (final SQLException e) {
				Log.log("ac.analysis.AuthObject failed to find the id of object " + object + ".");
				Log.logException(e);
				// A failed query is not cached, so the next call asks the database again.
				return -1;
			}
		}
		return OBJECT_IDS.get(key);
	}

	/**
	 * @return The id in column field{number}_id (1 to 10) of the object, 0 when there is none.
	 */
	public static int getFieldIdByObjectNumber(final int object_id, final int number) {
		if (!OBJECT_FIELDS.containsKey(object_id)) {
			final int[] fields = new int[10];
			try {
				PS_OBJECT_FIELDS.setInt(1, object_id);
				final ResultSet rs = PS_OBJECT_FIELDS.executeQuery();
				// Without a row the array stays all zeros and is cached like that.
				if (rs.next()) {
					for (int i = 0; i < fields.length; i++) {
						fields[i] = rs.getInt(i + 1);
					}
				}
				rs.close();
			} catch (final SQLException e) {
				Log.log("ac.analysis.AuthObject failed to read the fields of object #" + object_id + ".");
				Log.logException(e);
			}
			OBJECT_FIELDS.put(object_id, fields);
		}
		// number is 1-based: number 3 reads index 2, which holds field3_id; a number outside 1..10
		// throws ArrayIndexOutOfBoundsException.
		return OBJECT_FIELDS.get(object_id)[number - 1];
	}

	public static boolean isS_Object(final int object_id) {
		return Utils.inArray(S_OBJECTS, object_id);
	}

	public static boolean isS_Field(final int field_id) {
		return Utils.inArray(S_FIELDS, field_id);
	}

	public static void loadS_OBJECTS(final String system, final String client) {
		// Each id comes through getIdFromName, so a start object missing from the system and
		// client puts -1 into the array.
		S_OBJECTS = new int[] { s_TcodeId(system, client), s_StartId(system, client), s_ServiceId(system, client) };
	}

	public static void loadS_FIELDS(final String system, final String client) {
		final PreparedStatement ps = DB.prepareStatement("SELECT id FROM sod_auth_field"
				+ " WHERE `field` IN (?, ?, ?) AND `system` = ? AND `client` = ?;");
		try {
			ps.setString(1, "TCD");
			ps.setString(2, "AUTHOBJNAM");
			ps.setString(3, "SRV_NAME");
			ps.setString(4, system);
			ps.setString(5, client);
			// Holds one id per matching row, from none up to one per field name found; on failure
			// S_FIELDS keeps its previous array.
			S_FIELDS = DB.preparedStatementGetOneIntColumn(ps);
			ps.close();
		} catch (final SQLException e) {
			Log.log("ac.analysis.AuthObject failed to load the start fields.");
			Log.logException(e);
		}
	}

	public static int s_TcodeId(final String system, final String client) {
		return getIdFromName(S_TCODE, system, client);
	}

	public static int s_StartId(final String system, final String client) {
		return getIdFromName(S_START, system, client);
	}

	public static int s_ServiceId(final String system, final String client) {
		return getIdFromName(S_SERVICE, system, client);
	}

	private static String getText(final PreparedStatement ps, final int id) {
		try {
			ps.setInt(1, id);
		} catch (final SQLException e) {
			Log.log("ac.analysis.AuthObject failed to look up id " + id + ".");
			Log.logException(e);
			return null;
		}
		final String text = DB.preparedStatementGetOne(ps);
		// Text that Utils.isEmpty reports as empty becomes null, which the getters then cache as
		// an unknown id.
		return Utils.isEmpty(text) ? null : text;
	}
}
