/*
 * Holds the outcome of a failed risk check: the risk plus the causes that triggered it, in one of
 * three shapes. Instances come only from the static factories. Each private constructor fills one
 * cause field and sets the other two to null, so readers can tell the kind by which field is
 * non-null. getAsJSON hands the whole object to ViolationJSON for serialization.
 */
package ac.risk;

import java.util.ArrayList;

/*
 * Should be immutable from creation.
 */
public class Violation {

	public static final Violation[] EMPTYARRAY = new Violation[] {};

	public final Risk risk;
	/**
	 * Each row is one role group of a role risk; rows may differ in length.
	 */
	public final ViolatingRole[][] causesRole;
	public final ViolatingTcodeEntry[] causesTcode;
	public final ViolatingAuthorizationEntry[][] violatingAuthorizationEntries;

	public String getAsJSON() {
		return ViolationJSON.createJSONCauses(this);
	}

	private Violation(final Risk risk, final ViolatingRole[][] causes) {
		this.risk = risk;
		this.causesRole = causes;
		this.causesTcode = null;
		this.violatingAuthorizationEntries = null;
	}

	private Violation(final Risk risk, final ViolatingTcodeEntry[] causes) {
		this.risk = risk;
		this.causesRole = null;
		this.causesTcode = causes;
		this.violatingAuthorizationEntries = null;
	}

	private Violation(final Risk risk, final ViolatingAuthorizationEntry[][] causes) {
		this.risk = risk;
		this.causesRole = null;
		this.causesTcode = null;
		this.violatingAuthorizationEntries = causes;
	}

	/**
	 * Wraps one list of roles as a single group; the caller's array becomes that row without being
	 * copied.
	 */
	static Violation create(final Risk risk, final ViolatingRole[] vrs) {
		final ViolatingRole[][] violatingRoles = new ViolatingRole[1][vrs.length];
		violatingRoles[0] = vrs;
		return new Violation(risk, violatingRoles);
	}

	/**
	 * Copies each group list into its own array, so the result stays fixed after RiskSoDRoles
	 * clears its shared list. Each row is sized to its group and replaces the preallocated row of
	 * the longest length.
	 */
	static final Violation createSoDRoles2(final RiskSoDRoles risk, final ArrayList<ArrayList<ViolatingRole>> vrss) {
		int longest = 0;
		for (final ArrayList<ViolatingRole> vrs : vrss) {
			if (vrs.size() > longest) {
				longest = vrs.size();
			}
		}
		final ViolatingRole[][] violatingRoles = new ViolatingRole[vrss.size()][longest];
		for (int i = 0; i < violatingRoles.length; ++i) {
			violatingRoles[i] = vrss.get(i).toArray(ViolatingRole.EMPTYARRAY);
		}
		return new Violation(risk, violatingRoles);
	}

	static final Violation createCriticalTcode(final RiskCriticalTcodes risk, final ViolatingTcodeEntry[] causes) {
		return new Violation(risk, causes);
	}

	/**
	 * Copies each cause list into a new array, so later clearing or filtering of the shared lists
	 * in RiskSoDFunctionalities does not affect this violation.
	 */
	static final Violation createSoDFunctionality(final RiskSoDFunctionalities risk, final ArrayList<ArrayList<ViolatingAuthorizationEntry>> functionalitycauses) {
		final ViolatingAuthorizationEntry[][] violationCauses = new ViolatingAuthorizationEntry[functionalitycauses.size()][];
		for (int i = 0; i < functionalitycauses.size(); i++) {
			violationCauses[i] = functionalitycauses.get(i).toArray(new ViolatingAuthorizationEntry[0]);
		}
		return new Violation(risk, violationCauses);
	}
}
