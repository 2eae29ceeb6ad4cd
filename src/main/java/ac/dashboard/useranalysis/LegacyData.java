package ac.dashboard.useranalysis;

/**
 * One change to the legacy table for LegacyUpdater: operation 1 saves, 2 updates, 3 deletes.
 */
class LegacyData {

	/**
	 * One shared empty array, so callers need not make their own.
	 */
	static final LegacyData[] EMPTYARRAY = new LegacyData[0];

	final int operation;
	final int legacy_id;
	final int user_id;
	final int risk_id;
	final boolean approved;
	final String pc_handle;
	final String causes;

	/**
	 * Private, so the operation always matches the fields its constructor fills.
	 */
	private LegacyData(int operation, int legacy_id, int user_id, int risk_id, boolean approved, String pc_handle, String causes) {
		this.operation = operation;
		this.legacy_id = legacy_id;
		this.user_id = user_id;
		this.risk_id = risk_id;
		this.approved = approved;
		this.pc_handle = pc_handle;
		this.causes = causes;
	}

	/** Delete the legacy row. */
	LegacyData(int legacy_id) {
		// Only legacy_id counts; the other fields are zero, false or null.
		this(3, legacy_id, 0, 0, false, null, null);
	}

	/** Save a new legacy row. */
	LegacyData(int user_id, int risk_id, boolean approved, String pc_handle, String causes) {
		// legacy_id is 0, as the row is not in the table yet.
		this(1, 0, user_id, risk_id, approved, pc_handle, causes);
	}

	/** Update the legacy row. */
	LegacyData(int legacy_id, boolean approved, String causes) {
		// Only approved and causes are set; user, risk and pc_handle stay unset.
		this(2, legacy_id, 0, 0, approved, null, causes);
	}
}
