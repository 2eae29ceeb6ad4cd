package ac.analysis;

/**
 * One organizational level value of a role (um_role_org_lvl joined with org_lvl): the variable
 * name as used in the role's authorizations ($…) and the value it stands for.
 */
public class OrgLevelAuthorization {

	public final String varbl;
	public final String low;
	public final String high;
	/**
	 * -1 until setFieldId sets it.
	 */
	int field_id = -1;

	public OrgLevelAuthorization(final String varbl, final String low, final String high) {
		this.varbl = varbl;
		this.low = low;
		this.high = high;
	}

	public void setFieldId(final int field_id) {
		this.field_id = field_id;
	}
}
