package um.report;

import cn.TaskParameters;
import cn.Utils;

import java.sql.Date;
import java.time.LocalDate;

/**
 * Parameters of a UM report. Keys: "fromDate" and "toDate" (yyyy-mm-dd; the last year up to today
 * when missing or empty), "usageSystem" and "usageClient" (the report's system and client when missing),
 * "limit" (0 = no limit) and "roleJournalAttributes" (attribute choice ids).
 */
public class Parameters extends TaskParameters {

	public Parameters(String data) {
		super(data);
	}

	public Date getToDate() {
		// Date.valueOf throws IllegalArgumentException on text not in yyyy-mm-dd form.
		return !Utils.isEmpty(getString("toDate")) ? Date.valueOf(getString("toDate")) : Date.valueOf(LocalDate.now());
	}

	public Date getFromDate() {
		// The default start is one year before toDate, not before today. By LocalDate, 29 February
		// goes to 28 February.
		return !Utils.isEmpty(getString("fromDate")) ? Date.valueOf(getString("fromDate")) : Date.valueOf(getToDate().toLocalDate().minusYears(1));
	}

	public String getUsageSystem() {
		return isSet("usageSystem") ? getString("usageSystem") : system;
	}

	public String getUsageClient() {
		return isSet("usageClient") ? getString("usageClient") : client;
	}

	public int getLimit() {
		// A negative limit becomes 0, i.e. no limit.
		return Math.max(getInt("limit"), 0);
	}

	public int[] getRoleJournalAttributes() {
		return getIntArray("roleJournalAttributes");
	}
}
