package ac.risk;

import ac.analysis.Authorization;
import ac.analysis.AuthorizationEntry;

/**
 * A critical tcode of a risk with the role entries and their authorizations granting it.
 */
public class ViolatingTcodeEntry {

	public static final ViolatingTcodeEntry[] EMPTYARRAY = new ViolatingTcodeEntry[0];

	public final Authorization tcodeAuthorization;
	/**
	 * Several entries can grant the same tcode. ViolationJSON writes each role and composite pair
	 * only once per tcode.
	 */
	public final AuthorizationEntry[] violatingEntry;
	public final Authorization[] violatingAuthorizations;

	public ViolatingTcodeEntry(final Authorization tcodeAuthorization, final AuthorizationEntry[] violatingEntry,
			final Authorization[] violatingAuthorizations) {
		this.tcodeAuthorization = tcodeAuthorization;
		this.violatingEntry = violatingEntry;
		this.violatingAuthorizations = violatingAuthorizations;
	}
}
