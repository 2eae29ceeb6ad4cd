/*
 * Models one authorization value or value pattern for an object and field, and decides whether a
 * role's authorization satisfies a risk's. create interns instances by object, field, low and
 * high, so equal inputs give the same object; this lets check compare by identity and lets
 * isGranted cache results per pair of instances. The constructor classifies each value as SIMPLE,
 * SINGLE_WILDCARD or RANGE and precomputes the prefixes that check compares as strings. isGranted
 * is the entry point, and check holds the matching rules, chosen first by role type, then by risk
 * type.
 */
package ac.analysis;

import java.util.HashMap;

public class Authorization{
	/**
	 * Wildcard marker; a role low or high equal to it grants everything.
	 */
	static final String STJERNE = "*";
	static final int SIMPLE = 0;
	static final int SINGLE_WILDCARD = 1;
	static final int RANGE = 2;
	public static final Authorization[] EMPTYARRAY = new Authorization[0];

	/**
	 * Registry of every created instance, keyed by the four values joined with spaces; nothing
	 * here removes entries.
	 */
	private static final HashMap<String, Authorization> createdAuthorizations = new HashMap<String, Authorization>();
	
	public static Authorization create(final int object_id,
			final int field_id,
			final String low,
			String high) {

		// A low of "*" ignores high, so (1, 2, "*", "X") and (1, 2, "*", "") give the same
		// instance.
		if (low.contentEquals(Authorization.STJERNE)) {
			high = "";
		}
		
		final String key = object_id + " " + field_id + " " + low + " " + high;
		if (!createdAuthorizations.containsKey(key)) {
			createdAuthorizations.put(key,
					new Authorization(object_id, field_id, low, high));
		}
		return createdAuthorizations.get(key);
	}
	
	int authorizationType = SIMPLE;

	private int wildcardLPosition = -1;
	private int wildcardHPosition = -1;
	private final String prefixLow;
	private final String prefixHigh;
	public final int object_id;
	public final int field_id;
	public final String low;
	public final String high;
	public final Authorization[] listOfAuthorizations;

	/**
	 * Used when this instance is the risk side: maps a role authorization to the result of check.
	 * Authorization does not override equals or hashCode, so keys compare by identity.
	 */
	private final HashMap<Authorization, Boolean> already_checked = new HashMap<Authorization, Boolean>();
	


	private Authorization(final int object_id,
			final int field_id,
			String low,
			String high) {
		this.object_id = object_id;
		this.field_id = field_id;
		low = (low != null)? low : "";
		this.low = low;
		high = (high != null)? high : "";
		this.high = high;
		
		
		// Any non-empty high makes a RANGE, whatever low holds.
		if (high.length() > 0) {
			authorizationType = RANGE;
			wildcardLPosition = low.indexOf(Authorization.STJERNE);
			wildcardHPosition = high.indexOf(Authorization.STJERNE);
			prefixLow = (wildcardLPosition > 0)
					? low.substring(0, wildcardLPosition)
					: low;
			// Text before a "*" in high gets 'z' appended, so high "AB*" gives prefixHigh "ABz"
			// and "ABC" sorts below it. A "*" at position 0 keeps the whole string.
			prefixHigh = (wildcardHPosition > 0)
					? high.substring(0, wildcardHPosition) + 'z'
					: high;
		} else if (low.contains(Authorization.STJERNE)) {
			// Only low has a wildcard; "AB*" gives prefixLow "AB".
			authorizationType = SINGLE_WILDCARD;
			wildcardLPosition = low.indexOf(Authorization.STJERNE);
			prefixLow = (wildcardLPosition > 0)
					? low.substring(0, wildcardLPosition)
					: low;
			wildcardHPosition = -1;
			prefixHigh = high;
		} else {
			authorizationType = SIMPLE;
			wildcardLPosition = -1;
			wildcardHPosition = -1;
			prefixLow = low;
			prefixHigh = high;
		}

		listOfAuthorizations = null;
		// An authorization always grants itself.
		already_checked.put(this, true);
	}
	
	/**
	 * Built on first call and kept, since every field it reads is final.
	 */
	private String toString = null;
	@Override
	public String toString() {
		if (toString == null) {
			// Unknown names are shown as the id followed by "*", for example "12*".
			final String objectName = AuthObject.getNameFromId(object_id);
			final String fieldName = AuthObject.getFieldById(field_id);
			final StringBuilder sb = new StringBuilder(
					(objectName == null) ? (object_id + STJERNE) : objectName);
			sb.append(" ");
			sb.append("(");
			sb.append((fieldName == null) ? (field_id + STJERNE) : fieldName);
			sb.append(" ");
			sb.append(low);
			if (high.length() > 0) {
				sb.append("-" + high);
			}
			sb.append(")");
			toString = sb.toString();
		}
		return toString;
	}

	/**
	 * Checks whether an authorization found in a role matches an authorization of a risk.
	 * Results are cached on the risk authorization.
	 *
	 * @param  roleAuth the authorization found in a role
	 * @param  riskAuth the authorization of a risk
	 * @return <tt>true</tt> if {@code roleAuth} matches {@code riskAuth}
	 */
	public static boolean isGranted(Authorization roleAuth, Authorization riskAuth) {
		// Both true and false results come from the cache; the constructor's self entry lets the
		// same instance hit at once.
		if (riskAuth.already_checked.containsKey(roleAuth)){
			return riskAuth.already_checked.get(roleAuth);
		}
		if (check(roleAuth, riskAuth)){
			riskAuth.already_checked.put(roleAuth, true);
			return true;
		}
		riskAuth.already_checked.put(roleAuth, false);
		return false;
	}
	
	private static boolean check(Authorization roleAuth, Authorization riskAuth){
		// Easiest check first.
		if (riskAuth == roleAuth) return true;
		// A role value of * grants everything.
		if (roleAuth.low.contentEquals(Authorization.STJERNE) || roleAuth.high.contentEquals(Authorization.STJERNE)) return true;

		// Compare by role authorization type, then by risk authorization type.
		switch(roleAuth.authorizationType) {
			case SIMPLE:
				switch(riskAuth.authorizationType) { 
					case SIMPLE: return roleAuth.prefixLow.contentEquals(riskAuth.prefixLow);
					// Risk "AB*" matches a role value starting with "AB", such as "ABC"; shorter
					// role values are rejected by length first.
					case SINGLE_WILDCARD:
						if (riskAuth.prefixLow.length() > roleAuth.prefixLow.length()) {
							return false;
						}
						return roleAuth.low.indexOf(riskAuth.prefixLow) == 0;
						
					// String range test: role "1500" against risk "1000"-"1999" is true, and so is
					// role "15", because "15" sorts between both bounds.
					case RANGE: return roleAuth.prefixLow.compareTo(riskAuth.prefixLow) >= 0 && roleAuth.prefixLow.compareTo(riskAuth.prefixHigh) <= 0;
				}
			case SINGLE_WILDCARD:
				switch(riskAuth.authorizationType) {
					case SIMPLE: 
						if (roleAuth.prefixLow.length() > riskAuth.prefixLow.length()) {
							return false;
						}
						// Role "AB*" matches risk "ABC", since the risk value starts with the role
						// prefix.
						return riskAuth.low.indexOf(roleAuth.prefixLow) == 0;
					// Two wildcards match only on equal prefixes, so "AB*" against "ABC*" is
					// false.
					case SINGLE_WILDCARD: return riskAuth.prefixLow.compareTo(roleAuth.prefixLow) == 0;
					// Risk "A*"-"C*" has prefixes "A" and "Cz", so role "B*" falls between them
					// and matches.
					case RANGE: return riskAuth.prefixLow.compareTo(roleAuth.prefixLow) <= 0 && roleAuth.prefixLow.compareTo(riskAuth.prefixHigh) <= 0;
				}
			case RANGE:
				switch(riskAuth.authorizationType) { 
					case SIMPLE:
						return riskAuth.prefixLow.compareTo(roleAuth.prefixLow) >= 0 && riskAuth.prefixLow.compareTo(roleAuth.prefixHigh) <= 0;
					case SINGLE_WILDCARD:
						if (riskAuth.prefixLow.length() > 0){
							return riskAuth.prefixLow.compareTo(roleAuth.prefixLow) >= 0 && riskAuth.prefixLow.compareTo(roleAuth.prefixHigh) <= 0;
						}
						return false;
					// Ranges match when an endpoint of one lies inside the other: risk "100"-"200"
					// and role "150"-"300" match because "200" lies between "150" and "300".
					case RANGE: return riskAuth.prefixLow.compareTo(roleAuth.prefixLow) >= 0 && riskAuth.prefixLow.compareTo(roleAuth.prefixHigh) <= 0 //{a-z} a = {x-y}
							|| riskAuth.prefixHigh.compareTo(roleAuth.prefixLow) >= 0 && riskAuth.prefixHigh.compareTo(roleAuth.prefixHigh) <= 0 // b = {x-y}
							|| roleAuth.prefixLow.compareTo(riskAuth.prefixLow) >= 0 && roleAuth.prefixLow.compareTo(riskAuth.prefixHigh) <= 0 // x = {a-b}
							|| roleAuth.prefixHigh.compareTo(riskAuth.prefixLow) >= 0 && roleAuth.prefixHigh.compareTo(riskAuth.prefixHigh) <= 0; // y = {a-b}
				} 
				break;
		}
		return false;
	}
}
