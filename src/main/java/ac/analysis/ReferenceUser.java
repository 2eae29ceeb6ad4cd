package ac.analysis;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The roles of reference users (um_user.ref_user), cached per system, client and user name.
 */
public class ReferenceUser {

	private static final HashMap<String, String> HASHES = new HashMap<>();
	/**
	 * Prepared on first use, then reused for every lookup.
	 */
	private static PreparedStatement PS_ROLES = null;

	/**
	 * @return The role ids of the reference user as "1,2,3", or "" when it has none or is unknown.
	 */
	public static String getReferenceUser(final String refUser, final String system, final String client) {
		// The key holds system and client, so equal user names in other systems or clients are
		// cached apart.
		final String key = system + "/" + client + "/" + refUser;
		if (!HASHES.containsKey(key)) {
			if (PS_ROLES == null) {
				PS_ROLES = DB.prepareStatement("SELECT ur.role_id FROM um_user_role AS ur "
						+ "JOIN um_user AS u ON u.id = ur.user_id AND u.um_delete = 0 "
						+ "WHERE u.user = ? AND u.system = ? AND u.client = ? AND ur.um_delete = 0 ORDER BY ur.role_id;");
			}
			try {
				PS_ROLES.setString(1, refUser);
				PS_ROLES.setString(2, system);
				PS_ROLES.setString(3, client);
				// The query sorts the role ids, so roles 7 and 3 give "3,7", the same form as the
				// role hashes of UserIterator.
				HASHES.put(key, Utils.integerListToString(
						Utils.intArrayToIntegerList(DB.preparedStatementGetOneIntColumn(PS_ROLES))));
			} catch (final SQLException e) {
				Log.log("ac.analysis.ReferenceUser failed to read the roles of reference user " + refUser);
				Log.logException(e);
				// A failed query is not cached, so the next call for this user tries again.
				return "";
			}
		}
		return HASHES.get(key);
	}
}
