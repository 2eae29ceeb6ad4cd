package ac.risk;

import ac.analysis.AnalysisRole;

/**
 * A role causing a role risk, held directly or as a child of a composite role.
 */
public class ViolatingRole {

	/**
	 * A zero-length array holds nothing to change, so one instance serves every caller.
	 */
	public static final ViolatingRole[] EMPTYARRAY = new ViolatingRole[0];

	public final AnalysisRole role;
	/**
	 * The composite role the role is held through; null when held directly.
	 */
	public final AnalysisRole composite;

	private ViolatingRole(final AnalysisRole role, final AnalysisRole composite) {
		this.role = role;
		this.composite = composite;
	}

	public static ViolatingRole direct(final AnalysisRole role) {
		return new ViolatingRole(role, null);
	}

	/**
	 * The child is stored as role; ViolationJSON writes the composite's id as c_id.
	 */
	public static ViolatingRole indirect(final AnalysisRole child, final AnalysisRole composite) {
		return new ViolatingRole(child, composite);
	}
}
