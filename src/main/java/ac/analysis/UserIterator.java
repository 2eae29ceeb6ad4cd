package ac.analysis;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.TaskParameters;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * Serves the live users the params select, sorted by the hash of their role ids (um_user_role), so
 * users with the same roles come one after another and the engine and the listeners can reuse the
 * results of the previous user.
 */
public class UserIterator implements AnalysisIterator {

	private final TaskParameters params;
	private final int[] allUserIds;
	private final String[] roleHashes;
	private int index = 0;
	private long timeSpentGettingUsers = 0;

	public UserIterator(final TaskParameters params) {
		this.params = params;

		OrgLevel.loadOrgLevels(params.system, params.client);

		final long startTime = System.nanoTime();
		// Only selected users are served; a selected id with no live user in the system and client
		// is left out.
		final HashSet<Integer> selected = new HashSet<>(Utils.intArrayToIntegerList(params.getUserIdsFromParams()));
		final ArrayList<Integer> ids = new ArrayList<>();
		final HashMap<Integer, StringBuilder> hashes = new HashMap<>();
		try {
			// Users without roles are kept (LEFT JOIN): they can still have a reference user.
			final PreparedStatement ps = DB.prepareStatement("SELECT u.id, ur.role_id FROM um_user AS u "
					+ "LEFT JOIN um_user_role AS ur ON ur.user_id = u.id AND ur.um_delete = 0 "
					+ "WHERE u.system = ? AND u.client = ? AND u.um_delete = 0 ORDER BY u.id, ur.role_id;");
			ps.setString(1, params.system);
			ps.setString(2, params.client);
			final ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				final int user_id = rs.getInt(1);
				if (selected.contains(user_id)) {
					// A user's first row adds it to ids, so ids keep the ascending id order of the
					// query.
					if (!hashes.containsKey(user_id)) {
						ids.add(user_id);
						hashes.put(user_id, new StringBuilder());
					}
					final int role_id = rs.getInt(2);
					// getInt gives 0 for the NULL role of a user without roles, so wasNull keeps
					// that 0 out of the hash.
					if (!rs.wasNull()) {
						final StringBuilder hash = hashes.get(user_id);
						// Roles arrive ascending, so roles 3 and 7 give "3,7"; a user without
						// roles keeps "".
						hash.append(hash.length() > 0 ? "," : "").append(role_id);
					}
				}
			}
			rs.close();
			ps.close();
		} catch (final SQLException e) {
			Log.log("ac.analysis.UserIterator failed to read the roles of the users.");
			Log.logException(e);
		}

		// The sort is stable, so users with the same hash stay in id order.
		ids.sort(Comparator.comparing((Integer id) -> hashes.get(id).toString()));
		this.allUserIds = Utils.integerListToIntArray(ids);
		this.roleHashes = new String[this.allUserIds.length];
		for (int i = 0; i < this.allUserIds.length; i++) {
			this.roleHashes[i] = hashes.get(this.allUserIds[i]).toString();
		}
		// Counts the query and the sort as time spent getting users.
		this.timeSpentGettingUsers += System.nanoTime() - startTime;

		Log.log(Memory.statement("ac.analysis.UserIterator expecting " + this.allUserIds.length + " users."));
	}

	@Override
	public final AnalysisUser nextUser() {
		final long startTime = System.nanoTime();
		// Throws ArrayIndexOutOfBoundsException once hasNext is false.
		final AnalysisUser au = AnalysisUser.getById(this.allUserIds[this.index], this.roleHashes[this.index],
				this.params.system, this.params.client);
		this.index++;
		this.timeSpentGettingUsers += System.nanoTime() - startTime;
		return au;
	}

	@Override
	public boolean hasNext() {
		return this.index < this.allUserIds.length;
	}

	@Override
	public int getTotal() {
		return this.allUserIds.length;
	}

	@Override
	public long getTimeSpentGettingUsers() {
		return TimeUnit.NANOSECONDS.toMillis(this.timeSpentGettingUsers);
	}

	/**
	 * @return The ids of all users served, in the order served.
	 */
	public int[] getAllUserIds() {
		// The array itself, not a copy: changing it changes what nextUser serves.
		return this.allUserIds;
	}
}
