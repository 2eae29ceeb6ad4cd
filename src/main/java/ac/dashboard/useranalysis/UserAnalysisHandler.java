/*
 * Runs the user analysis task. It reads the task id, loads the task's settings and active report
 * risks, and runs an AnalyzeEngine over all users. The legacy listener is always attached, and the
 * report listener is attached only when the task allows a report. The process exits with 2 when
 * the engine reports a partial run and 0 otherwise.
 */
package ac.dashboard.useranalysis;

import ac.analysis.AnalyzeEngine;
import ac.analysis.UserIterator;
import ac.report.tools.Settings;
import ac.risk.Risk;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.Memory;
import cn.rallalin.Task;

/**
 * 
 * Runs the user analysis task: analyzes all users with the active report risks,
 * keeps the legacy table up to date and optionally makes the user report.
 * 
 */
class UserAnalysisHandler {

	/**
	 * Gets the generic execution string.
	 * @return the standard java includes followed by this main class
	 */
	public static String getExecutionString() {
		return Config.getJavaStandardIncludes()
				+ " ac/dashboard/useranalysis/UserAnalysisHandler ";
	}

	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);

		final int task_id = myArgs.getInt("taskid");
		final Task task = Task.getById(task_id);
		final Settings params = new Settings(task.params);

		Risk[] risks = Risk.getActiveReportRisks(params);

		final UserIterator userIterator = new UserIterator(params);

		Log.log(Memory.statement("Creating engine and listeners."));
		AnalyzeEngine engine = new AnalyzeEngine(risks, userIterator);

		Log.log(Memory.statement("Creating legacy comparison listener."));
		// Created before analyze because its constructor sets the table names and starts the
		// updater thread that the engine's calls feed.
		LegacyComparisonListener legacy = new LegacyComparisonListener(params, userIterator);
		engine.addListener(legacy);

		UserReportListener csvListener = new UserReportListener(task);
		if(csvListener.makeReport()) {
			Log.log("Adding report listener.");
			engine.addListener(csvListener);
		} else {
			Log.log("NOT adding report listener due to Nightly Job settings where report is turned off.");
		}

		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		Log.log(Memory.statement("AnalyzeEngine set Thread priority to MIN_PRIORITY."));

		Log.log(Memory.statement("Starting analysis."));
		try {
			engine.analyze();
		} catch (Exception e) {
			Log.log("ANALYSIS FAILED!");
			Log.log("Something went wrong while analyzing users shutting down listeners.");
			// In this method, close is called only on the failure path.
			engine.close();
		}
		
		Log.log(Memory.statement("Finished analysis."));
		
		DB.close();
		Log.close();
		
		// System.exit does not return, so exit code 0 is reached only when the run is not partial.
		if(engine.isPartial()) {
			System.exit(2);
		}
		
		System.exit(0);
	}
	
	
	/**
	 * For example, "PRD" and "100" give AC_UserCompliance_PRD_100_, with a trailing underscore.
	 */
	static String getBaseFilename(String system, String client) {
		StringBuilder sb = new StringBuilder();
		sb.append("AC_UserCompliance");
		sb.append('_');
		sb.append(system);
		sb.append('_');
		sb.append(client);
		sb.append('_');
		return sb.toString();
	}
}
