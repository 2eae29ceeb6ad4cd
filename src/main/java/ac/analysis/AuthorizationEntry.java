package ac.analysis;

import java.util.ArrayList;

/**
 * The authorizations of one authorization object as one entry (one "auth") of a role, or of one
 * object of a risk activity, where role is null.
 */
public class AuthorizationEntry {

	/**
	 * One shared empty array, so callers need not make their own.
	 */
	public static final AuthorizationEntry[] EMPTYARRAY = new AuthorizationEntry[0];

	public final int authObject_id;
	public final Authorization[] authorizations;
	public final AnalysisRole role;
	/**
	 * False unless the four-argument constructor sets it.
	 */
	public final boolean filled_by_varbl;

	/**
	 * The composite role the entry was reached through, set by AuthorizationBag; null when direct.
	 */
	public AnalysisRole fromComposite = null;

	/**
	 * The monitored org level authorizations of the entry; null when it has none.
	 */
	public Authorization[] org_lvl_analysis = null;

	/**
	 * The entries whose org level values this entry's values do not grant.
	 */
	public ArrayList<AuthorizationEntry> currentConflictingOrgLevelEntries = null;

	public AuthorizationEntry(final AnalysisRole role, final int authObject_id, final Authorization[] authorizations) {
		this(role, authObject_id, authorizations, false);
	}

	public AuthorizationEntry(final AnalysisRole role, final int authObject_id, final Authorization[] authorizations,
			final boolean filled_by_varbl) {
		this.role = role;
		this.authObject_id = authObject_id;
		this.authorizations = authorizations;
		this.filled_by_varbl = filled_by_varbl;
	}

	/**
	 * For the objects of a risk activity, which have no role.
	 */
	public AuthorizationEntry(final int authObject_id, final Authorization[] authorizations) {
		this(null, authObject_id, authorizations, false);
	}

	@Override
	public String toString() {
		// A role entry gives "name: a b", one with a null role just " a b".
		final StringBuilder sb = new StringBuilder((role == null) ? "" : role.name + ":");
		for (final Authorization a : authorizations) {
			sb.append(" ");
			sb.append(a.toString());
		}
		return sb.toString();
	}
}
