/*
 * Keeps a per-system, per-client legacy table of user violations in step with each analysis run.
 * The constructor sets the shared system and client names, creates the table if it is missing,
 * starts the LegacyUpdater thread and queues removal of rows for users outside the run. All of
 * this must happen before any violationFound call. For each user, violationFound loads the stored
 * rows, sorts the violations into saves, updates and deletes, and passes them as LegacyData lists
 * to LegacyUpdater, which writes them on its own connection. close stops that thread and logs the
 * timings.
 */
package ac.dashboard.useranalysis;

import ac.analysis.AnalysisUser;
import ac.analysis.UserIterator;
import ac.analysis.ViolationListener;
import ac.report.tools.Settings;
import ac.risk.Risk;
import ac.risk.Violation;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.Utils;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;


/**
 * 
 * This class handles the saving, updating and deleting of violations in the legacy table.
 * Existing legacy entries of the user are loaded and updated when the violation is found again.
 * Violations that are found and not in the table are added to it.
 * Entries whose risk no longer has a violation for the user are removed.
 * 
 * The SQL work is handed to a worker thread (LegacyUpdater) for faster throughput.
 *
 */
class LegacyComparisonListener implements ViolationListener {

	/**
	 * This is 2^24 - 8 bytes, just under the 16,777,215-byte limit of the MySQL MEDIUMTEXT causes
	 * column. The check counts UTF-8 bytes, not characters.
	 */
	private static final int MAX_CAUSE_SIZE = 16777208; //16 MB - 8 B

	private static final HashMap<Integer, Integer> loadedViolations = new HashMap<>(); //Risk ID to legacy violation id, from the table, to be worked upon.
	/**
	 * Maps each Violation to its JSON causes. It is rebuilt only when the user hash changes, and
	 * handleViolations reads it for both saves and updates.
	 */
	private static final HashMap<Violation, String> CURRENT_JSON_MAP = new HashMap<>();

	private static String CURRENT_HASH = ""; 

	/**
	 * Set by each constructor. When it is false, no handle query runs and new rows get null
	 * handles.
	 */
	private static boolean hasPreventiveTable = false;
	private static String system, client;

	private static long timeSpent = 0l, timeSpentMakingCauses = 0l, timeSpendGettingHandles = 0l, timeSpendOnLoadingViolations = 0l; // all in NS.

	LegacyComparisonListener(Settings settings, UserIterator userIterator) {
		system = settings.system;
		client = settings.client;

		// system and client must already be set here and before LegacyUpdater.initialize, because
		// both table names and the updater's statements are built from them.
		hasPreventiveTable = DB.isTable(getPreventiveTable());

		if (!DB.isTable(getLegacyTable())) {
			DB.update("CREATE TABLE `"+getLegacyTable()+"` "
					+ "( "
					+ "\t`id` int NOT NULL AUTO_INCREMENT, "
					+ "\t`user_id` int NOT NULL, "
					+ "\t`risk_id` int NOT NULL,"
					+ "\t`approved` tinyint NOT NULL,"
					+ "\t`preventive_check_handle` varchar(32) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci DEFAULT NULL,"
					+ "\t`causes` MEDIUMTEXT COLLATE utf8mb4_unicode_ci NULL,"
					+ "\t`created` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,"
					+ "\t`updated` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,"
					+ "   PRIMARY KEY (`id`) "
					+ ") DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;");
		}

		// The writer thread is started before removeLegacyForNonAnalyzedUsers queues its deletes,
		// so those deletes have a consumer.
		LegacyUpdater.initialize();

		removeLegacyForNonAnalyzedUsers(userIterator);

		// PS_EXISTING is static and made again by each listener for its own legacy table, then
		// reused for every user by loadAllExistingViolations.
		PS_EXISTING = DB.prepareStatement("SELECT `id`, `risk_id` FROM `"+LegacyComparisonListener.getLegacyTable()+"` WHERE user_id = ? ;");
	}

	/**
	 * Queues a delete for each legacy row whose user_id is not among the iterator's ids. It reuses
	 * the static list and clears it afterwards, so handleViolations starts with it empty. If
	 * reading fails partway, the rows read so far are still sent.
	 */
	private static void removeLegacyForNonAnalyzedUsers(UserIterator userIterator) {
		Log.log(Memory.statement("Removing all legacy violations for users not included in analysis."));

		ResultSet rs = DB.getData("SELECT id FROM `"+LegacyComparisonListener.getLegacyTable()+"` "
				+ "WHERE user_id NOT IN ("+Utils.toQuotedString(userIterator.getAllUserIds())+");");

		int i=0;
		try {
			while(rs.next()) {
				list.add(new LegacyData(rs.getInt(1)));
				i++;
			}
		} catch (Exception e) {
			Log.log("LegacyComparisonListener removeLegacyForNonAnalyzedUsers FAILED while reading legacy risks to be removed.");
			Log.logException(e);
		}
		LegacyUpdater.sendToDatabase(list);

		list.clear();
		Log.log(Memory.statement("Removed "+i+" legacy violations for users not included in analysis."));
	}

	/**
	 * Reloads this user's stored rows first, so both branches compare against the table as it is
	 * now. Always returns true.
	 */
	@Override
	public boolean violationFound(AnalysisUser user, Violation[] violations) {
		boolean doContinue = true;

		long start = System.nanoTime();

		loadAllExistingViolations(user.getId());

		if(violations.length==0) {
			// With no violations, every loaded row is stale, so each legacy id is queued for
			// deletion. If nothing was loaded, nothing is sent.
			if(loadedViolations.size()>0) { //No violations but old entries exist
				Log.log("LegacyComparisonListener found "+violations.length+" in "+ user.toString()+", "+loadedViolations.size()+" violations to delete");
				ArrayList<LegacyData> list = new ArrayList<>();
				for(int risk_id : loadedViolations.keySet()) {
					list.add(new LegacyData(loadedViolations.get(risk_id)));
				}
				LegacyUpdater.sendToDatabase(list);
			}
		} else {
			// The JSON is rebuilt only when the hash differs from the previous user's. On a
			// repeated hash the earlier map is kept, and a violation missing from it gets null
			// causes below.
			if(!CURRENT_HASH.contentEquals(user.hash)) {
				long causeStart = System.nanoTime();

				CURRENT_JSON_MAP.clear();
				for(Violation v : violations) {
					CURRENT_JSON_MAP.put(v, v.getAsJSON());
				}

				CURRENT_HASH = user.hash;

				timeSpentMakingCauses +=(System.nanoTime() - causeStart);
			}

			handleViolations(user, violations);
		}
		timeSpent +=(System.nanoTime() - start);
		return doContinue;
	}

	@Override
	public void close() {
		LegacyUpdater.close();
		Log.log("LegacyComparisonListener Time spent:                   \t"+TimeUnit.NANOSECONDS.toMillis(timeSpent)+" ms.");
		Log.log("LegacyComparisonListener Time spend loading violations:\t"+TimeUnit.NANOSECONDS.toMillis(timeSpendOnLoadingViolations)+" ms.");
		Log.log("LegacyComparisonListener Time spent making causes:     \t"+TimeUnit.NANOSECONDS.toMillis(timeSpentMakingCauses)+" ms.");
		Log.log("LegacyComparisonListener Time spend on handle:         \t"+TimeUnit.NANOSECONDS.toMillis(timeSpendGettingHandles)+" ms.\n");
	}

	private static final ArrayList<Integer> ids_in_violations = new ArrayList<>();
	private static final ArrayList<LegacyData> list = new ArrayList<>();
	private static final ArrayList<Violation> toSave = new ArrayList<>();
	private static final ArrayList<Violation> toUpdate = new ArrayList<>();
	private static final ArrayList<Integer> idsForHandles = new ArrayList<>();

	/**
	 * A violation whose risk id is already in loadedViolations becomes an update of the stored
	 * legacy id, and any other violation becomes an insert. Loaded risks that were not seen become
	 * deletes. For example, loaded {10→5, 11→6} with violations on risks 10 and 12 gives an update
	 * of row 5, an insert for risk 12 and a delete of row 6. The static scratch lists are cleared
	 * after use.
	 */
	private static void handleViolations(AnalysisUser user, Violation[] violations) {
		for(Violation v : violations) {
			if(loadedViolations.containsKey(v.risk.id)) {
				toUpdate.add(v);
			} else {
				toSave.add(v);
				idsForHandles.add(v.risk.id);
			}
			ids_in_violations.add(v.risk.id);
		}

		//collect preventive check handles for risks found
		HashMap<Integer, String> pc_handles = hasPreventiveTable && idsForHandles.size()>0 ?
				getPreventiveCheckHandles(user.username, idsForHandles) : new HashMap<>();
		idsForHandles.clear();

		for(Violation v : toSave) {
			// Approval is looked up only for warning values 4 and 2. Every other value stores
			// false.
			boolean approved = (v.risk.warning == 4 ||  v.risk.warning == 2) ? 
					Risk.isUserApprovedForRisk(v.risk.id, user) : false;
			list.add(saveViolation(user.getId(), v.risk.id, approved, pc_handles.get(v.risk.id), CURRENT_JSON_MAP.get(v)));
		}
		toSave.clear();

		for(Violation v : toUpdate) {
			boolean approved = (v.risk.warning == 4 ||  v.risk.warning == 2) ? 
					Risk.isUserApprovedForRisk(v.risk.id, user) : false;
			list.add(updateViolation(loadedViolations.get(v.risk.id), approved, CURRENT_JSON_MAP.get(v)));
		}
		toUpdate.clear();

		Collection<Integer> toDelete = CollectionUtils.subtract(loadedViolations.keySet(), ids_in_violations);
		ids_in_violations.clear();

		if(toDelete.size()>0) {
			for(int risk_id : toDelete) {
				list.add(new LegacyData(loadedViolations.get(risk_id)));
			}
		}

		// The user's saves, updates and deletes go as one array, which LegacyUpdater commits
		// together.
		LegacyUpdater.sendToDatabase(list);
		list.clear();
	}

	/**
	 * Causes become null when the JSON is null or its UTF-8 form exceeds MAX_CAUSE_SIZE, and both
	 * cases log a warning. For example, 9,000,000 two-byte characters make 18,000,000 bytes, which
	 * is dropped even though the character count is under the limit.
	 */
	private static LegacyData saveViolation(int user_id, int risk_id, boolean approved, String pc_handle, String causesJSON) {
		String causes = null;

		if(causesJSON == null) {
			causes = null;
		} else if(causesJSON.getBytes(StandardCharsets.UTF_8).length > MAX_CAUSE_SIZE) {
			causes = null;
			Log.log("LegacyComparisonListener.saveViolation exceeded size limit "+MAX_CAUSE_SIZE+"B for violation causes "
					+ "by"+(causesJSON.getBytes(StandardCharsets.UTF_8).length-MAX_CAUSE_SIZE)+"B - "+user_id+" Risk:"+risk_id);
		} else {
			causes = causesJSON;
		}

		if(causes == null) {
			Log.log("WARNING!!! Causes on risk is NULL !!!");
		}

		return new LegacyData(user_id, risk_id, approved, pc_handle, causes);
	}

	/**
	 * Applies the same size rule as saveViolation. The row is addressed by legacy id, so its
	 * stored user and risk stay unchanged.
	 */
	private static LegacyData updateViolation(int legacy_id, boolean approved, String causesJSON) {

		String causes = null;
		if(causesJSON == null) {
			causes = null;
		} else if(causesJSON.getBytes(StandardCharsets.UTF_8).length > MAX_CAUSE_SIZE) {
			causes = null;
			Log.log("LegacyComparisonListener.updateViolation exceeded size limit "+MAX_CAUSE_SIZE+"B for violation causes "
					+ "by"+(causesJSON.getBytes(StandardCharsets.UTF_8).length-MAX_CAUSE_SIZE)+"B - "+legacy_id);
		} else {
			causes = causesJSON;
		}

		if(causes == null) {
			Log.log("WARNING!!! causes are NULL for "+legacy_id);
		}

		return new LegacyData(legacy_id, approved, causes);
	}

	/**
	 * Maps rule_id to handle for the given risk ids. The statement is prepared on every call
	 * because the IN list changes. On failure the map holds whatever was read before the error.
	 */
	private static HashMap<Integer, String> getPreventiveCheckHandles(String username, ArrayList<Integer> risk_ids) {
		long start = System.nanoTime();
		HashMap<Integer, String> pc_handles = new HashMap<>(); 
		try {
			PreparedStatement ps = DB.prepareStatement("SELECT `rule_id`, `handle` FROM `"+getPreventiveTable()+"` WHERE `username` = ? "
					+ "AND `rule_id` IN ("+Utils.integerListToString(risk_ids)+");");
			ps.setString(1, username);
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				pc_handles.put(rs.getInt(1), rs.getString(2));
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			Log.log("LegacyComparer.getPreventiveCheckHandle FAILED!");
			Log.logException(e);
		}
		timeSpendGettingHandles += System.nanoTime() - start;
		return pc_handles;
	}

	/**
	 * Clears the map before querying, so a failed query leaves only the rows read before the
	 * error. When one user has several rows for a risk, the last row read wins.
	 */
	private static void loadAllExistingViolations(int user_id) {
		long startLoading = System.nanoTime();
		loadedViolations.clear();
		try {
			PS_EXISTING.setInt(1, user_id);
			ResultSet rs = PS_EXISTING.executeQuery();
			while(rs.next()) {
				loadedViolations.put(rs.getInt(2), rs.getInt(1));
			}
			rs.close();
		} catch (Exception e) {
			Log.log("LegacyComparisonListener.loadAllExistingViolations FAILED!");
			Log.logException(e);
		}
		timeSpendOnLoadingViolations += System.nanoTime() - startLoading;
	}

	/**
	 * Names are lower-cased: system "PRD" and client "100" give sod_legacy_prd_100. LegacyUpdater
	 * builds its statements from this name too.
	 */
	static String getLegacyTable() {
		return "sod_legacy_"+system.toLowerCase()+"_"+client.toLowerCase();
	}

	private static String getPreventiveTable() {
		return "sod_preventive_check_violation_"+system.toLowerCase()+"_"+client.toLowerCase();
	}

	private static PreparedStatement PS_EXISTING = null;
}
