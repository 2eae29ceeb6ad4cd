package ac.dashboard.useranalysis;

import ac.analysis.AnalysisUser;
import ac.analysis.ViolationListener;
import ac.dashboard.DashboardUserSettings;
import ac.report.standard.Report;
import ac.risk.Violation;

import cn.rallalin.Task;

/**
 * Writes the user compliance report with the nightly job settings, in English to
 * UserAnalysisHandler.getBaseFilename, and on close makes one document per active language.
 */
class UserReportListener implements ViolationListener {

	private final Task task;
	private final DashboardUserSettings settings;
	/**
	 * Stays null when the settings turn the report off; violationFound and close use it, so the
	 * listener is only for makeReport true.
	 */
	private Report report = null;

	UserReportListener(Task task) {
		this.task = task;
		settings = new DashboardUserSettings(task.system, task.client);
		if (settings.makeReport()) {
			report = Report.createReport(task, settings.reportParams);
			report.start(UserAnalysisHandler.getBaseFilename(task.system, task.client));
		}
	}

	boolean makeReport() {
		return settings.makeReport();
	}

	@Override
	public boolean violationFound(AnalysisUser user, Violation[] violations) {
		return report.violationFound(user, violations);
	}

	@Override
	public void close() {
		report.close();
		// The report is closed first so its English files are complete; translating then deletes
		// them.
		settings.translateReport(task, UserAnalysisHandler.getBaseFilename(task.system, task.client));
	}
}
