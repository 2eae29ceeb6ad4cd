/*
 * Decides whether a user holds every functionality of a separation-of-duties risk and, if so,
 * builds a Violation listing the authorization entries behind each one. loadAuth must run first:
 * it fills functionalities from the database, and both the violation checks and
 * isOrgLevelEntriesRelevant read that array. checkViolations checks either one AuthorizationBag or
 * a list of per-org-level bags, depending on the orglvl_analysis feature and the user. The two
 * static cause lists are shared by all instances and cleared and refilled on each check.
 * Violation.createSoDFunctionality copies them into arrays, so a returned violation does not
 * change when they are cleared later.
 */
package ac.risk;

import ac.analysis.AnalysisUser;
import ac.analysis.AuthorizationEntry;

import cn.Config;
import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class RiskSoDFunctionalities extends Risk {
	/**
	 * Read once when the class loads, and off by default, so without that feature every user takes
	 * the single-bag path.
	 */
	private static final boolean OrgLvlAnalysis = Config.isFeature("orglvl_analysis", false);
	/**
	 * Holds one inner list per granted functionality, in the order of functionalities. In the
	 * org-level path it holds one list per functionality for each bag that counts. Reused across
	 * calls.
	 */
	private static final ArrayList<ArrayList<ViolatingAuthorizationEntry>> functionalityCauses = new ArrayList<>();
	/**
	 * Scratch list for the bag under examination in checkForViolationsOrgLevels; its lists move to
	 * functionalityCauses only when that bag grants every functionality.
	 */
	private static final ArrayList<ArrayList<ViolatingAuthorizationEntry>> tmpCauses = new ArrayList<>();

	@Override
	public Violation checkViolations(final AnalysisUser user) {
		// The org-level path runs only when the feature is on and the user has org levels;
		// otherwise a single bag built from the user's hash and roles is checked.
		if (RiskSoDFunctionalities.OrgLvlAnalysis && user.hasOrgLevels) {
			final ArrayList<AuthorizationBag> bagsOfAuthorizations = AuthorizationBag.getBags(user.hash, user.roles, this);
			if (bagsOfAuthorizations.size() > 0) {
				return RiskSoDFunctionalities.checkForViolationsOrgLevels(this, bagsOfAuthorizations);
			} else {
				return RiskSoDFunctionalities.checkForViolations(this, bagsOfAuthorizations.get(0));
			}
		} else {
			return RiskSoDFunctionalities.checkForViolations(this, AuthorizationBag.getBag(user.hash, user.roles));
		}
	}

	/**
	 * Requires the one bag to grant every functionality: the first functionality that isGranted
	 * rejects ends the check with null. Otherwise the violation holds one cause list per
	 * functionality, in array order; with an empty functionalities array the loop never runs and
	 * an empty violation is built.
	 */
	private static Violation checkForViolations(final RiskSoDFunctionalities risk, final AuthorizationBag bagOfAuthorizations) {
		RiskSoDFunctionalities.functionalityCauses.clear();
		for (final Functionality functionality : risk.functionalities) {
			// A fresh list per functionality, which isGranted fills with the entries that granted
			// it.
			final ArrayList<ViolatingAuthorizationEntry> activityCauses = new ArrayList<>();
			if (!Functionality.isGranted(functionality, bagOfAuthorizations, activityCauses)) {
				return null;
			}
			RiskSoDFunctionalities.functionalityCauses.add(activityCauses);
		}
		return Violation.createSoDFunctionality(risk, RiskSoDFunctionalities.functionalityCauses);
	}

	/**
	 * A bag counts only if it alone grants every functionality; grants spread over different bags
	 * never combine. Example: with 2 functionalities, where bags 0 and 2 grant both,
	 * functionalityCauses ends with 4 lists, bag 0's two followed by bag 2's two. Returns null
	 * when no bag counts.
	 */
	private static Violation checkForViolationsOrgLevels(final RiskSoDFunctionalities risk, final ArrayList<AuthorizationBag> bagsOfAuthorizations) {
		RiskSoDFunctionalities.functionalityCauses.clear();
		for (int i = 0; i < bagsOfAuthorizations.size(); i++) {
			final AuthorizationBag bagOfAuthorizations = bagsOfAuthorizations.get(i);
			boolean riskAccess = true;
			RiskSoDFunctionalities.tmpCauses.clear();
			for (final Functionality functionality : risk.functionalities) {
				// After the first denied functionality, the remaining functionalities of this bag
				// are skipped, since the bag can no longer count.
				if (riskAccess) {
					final ArrayList<ViolatingAuthorizationEntry> activityCauses = new ArrayList<>();
					if (Functionality.isGranted(functionality, bagOfAuthorizations, activityCauses)) {
						RiskSoDFunctionalities.tmpCauses.add(activityCauses);
					} else {
						// Drops the causes gathered for this bag's earlier functionalities, so a
						// partial match adds nothing.
						RiskSoDFunctionalities.tmpCauses.clear();
						riskAccess = false;
					}
				}
			}
			// The size check keeps a risk without functionalities from counting a bag.
			if (riskAccess && RiskSoDFunctionalities.tmpCauses.size() > 0) {
				Log.debug("RiskSoDFunctionalities " + risk.toString() + " found " + RiskSoDFunctionalities.tmpCauses.size() + " causes in bag " + i + ".");
				for (final ArrayList<ViolatingAuthorizationEntry> causes : RiskSoDFunctionalities.tmpCauses) {
					RiskSoDFunctionalities.functionalityCauses.add(causes);
				}
			}
		}
		if (RiskSoDFunctionalities.functionalityCauses.size() == 0) {
			return null;
		}
		// Duplicates are filtered only on the org-level path, after causes from all counting bags
		// are collected.
		RiskSoDFunctionalities.uniqueSoDFuncCauses(RiskSoDFunctionalities.functionalityCauses);
		return Violation.createSoDFunctionality(risk, RiskSoDFunctionalities.functionalityCauses);
	}

	/**
	 * Filters in place duplicates in activityCauses that create multiple violations.
	 */
	private static void uniqueSoDFuncCauses(final ArrayList<ArrayList<ViolatingAuthorizationEntry>> functionalitycauses) {
		// Every entry seen so far, tested with isInList; an entry already present goes to
		// duplicates instead.
		final ArrayList<ViolatingAuthorizationEntry> alreadyUsed = new ArrayList<>();
		// Grows across all lists and is never reset. An entry marked as a duplicate in one list is
		// therefore also removed from every later list that contains it. removeAll decides
		// containment with equals.
		final ArrayList<ViolatingAuthorizationEntry> duplicates = new ArrayList<>();
		for (final ArrayList<ViolatingAuthorizationEntry> vaes : functionalitycauses) {
			for (final ViolatingAuthorizationEntry vae : vaes) {
				if (vae.isInList(alreadyUsed)) {
					duplicates.add(vae);
				} else {
					alreadyUsed.add(vae);
				}
			}
			if (duplicates.size() > 0) {
				vaes.removeAll(duplicates);
			}
		}
	}

	/**
	 * Set by loadAuth and null until then, so the checks and isOrgLevelEntriesRelevant throw
	 * NullPointerException if called first.
	 */
	Functionality[] functionalities;

	protected RiskSoDFunctionalities() {
		super();
	}

	/**
	 * Prepared once per class and shared by every instance; loadAuth sets the risk id parameter
	 * before each execution.
	 */
	private static PreparedStatement PS_FUNCTIONALITIES = DB.prepareStatement("SELECT sod_func_id AS id FROM sod_sod_func_func WHERE risk_id = ?");

	/**
	 * Reads the functionality ids linked to this risk and resolves each one with
	 * Functionality.getById. On a SQL error the failure is logged and whatever was read so far is
	 * kept. Returns true only when at least one functionality loaded and at least one of its
	 * activities has authorizations or is not isNoneTcode.
	 */
	@Override
	public boolean loadAuth() {
		final ArrayList<Functionality> funcs = new ArrayList<>();
		try {
			RiskSoDFunctionalities.PS_FUNCTIONALITIES.setInt(1, id);
			final ResultSet rs = RiskSoDFunctionalities.PS_FUNCTIONALITIES.executeQuery();
			while (rs.next()) {
				funcs.add(Functionality.getById(rs.getInt(1)));
			}
			rs.close();
		} catch (final SQLException e) {
			Log.log("Failed while retrieving authorizations for sod_func risk #" + id);
			Log.logException(e);
		}
		functionalities = funcs.toArray(new Functionality[0]);
		boolean hasAuthorizations = false;
		for (final Functionality f : functionalities) {
			for (final Activity a : f.activities) {
				if (a.authorizationsMap.size() > 0 || !a.isNoneTcode) {
					hasAuthorizations = true;
				}
			}
		}
		return (functionalities.length > 0 && hasAuthorizations);
	}

	/**
	 * Maps an authorization object id to whether any activity of this risk references it; filled
	 * lazily and never cleared.
	 */
	private HashMap<Integer, Boolean> relevantObjects = new HashMap<>();

	/**
	 * Answers from the cache when it can; otherwise it scans every activity of every functionality
	 * once and stores the result. Because results stay cached, the answer for an object id
	 * reflects functionalities as they stood at that id's first lookup.
	 */
	boolean isOrgLevelEntriesRelevant(final AuthorizationEntry ae) {
		if (!relevantObjects.containsKey(ae.authObject_id)) {
			boolean isInActivty = false;
			for (final Functionality functionality : functionalities) {
				for (final Activity activity : functionality.activities) {
					if (activity.authorizationsMap.containsKey(ae.authObject_id)) {
						isInActivty = true;
					}
				}
			}
			relevantObjects.put(ae.authObject_id, isInActivty);
		}
		return relevantObjects.get(ae.authObject_id);
	}

}
