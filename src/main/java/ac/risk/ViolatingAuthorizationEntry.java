package ac.risk;

import ac.analysis.Authorization;
import ac.analysis.AuthorizationEntry;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A role entry granting (part of) an activity, with the authorizations of the entry that do.
 */
public class ViolatingAuthorizationEntry {

	public final Activity activity;
	public final AuthorizationEntry violatingEntry;
	public final Authorization[] violatingAuthorizations;

	/**
	 * The array is kept as given; isInList compares whatever it holds at call time.
	 */
	public ViolatingAuthorizationEntry(final Activity activity, final AuthorizationEntry violatingEntry,
			final Authorization[] violatingAuthorizations) {
		this.activity = activity;
		this.violatingEntry = violatingEntry;
		this.violatingAuthorizations = violatingAuthorizations;
	}

	/**
	 * Compares by value: the same activity, role entry and authorizations (activities, entries and
	 * authorizations are shared instances), as causes are rebuilt for each bag.
	 */
	public boolean isInList(final ArrayList<ViolatingAuthorizationEntry> list) {
		for (final ViolatingAuthorizationEntry vae : list) {
			// Activity and entry compare by identity; the authorizations compare element by
			// element with equals, in order. Each call scans the whole list, so filling a list
			// this way grows quadratically.
			if (vae.activity == this.activity && vae.violatingEntry == this.violatingEntry
					&& Arrays.equals(vae.violatingAuthorizations, this.violatingAuthorizations)) {
				return true;
			}
		}
		return false;
	}
}
