/*
 * Runs every risk against each user served by an AnalysisIterator and passes each user's
 * violations to the registered ViolationListener objects. A caller builds the engine, adds
 * listeners with addListener, then calls analyze. analyze checks that there is work, runs the loop
 * in runAnalysis and ends in close, which logs totals and closes the listeners. Consecutive users
 * with the same hash reuse the violations computed for the first of them, through static fields
 * shared by all engines. Analysis stops early when memory runs low or every listener has detached,
 * and isPartial and isLowMemory report this afterwards.
 */
package ac.analysis;

import ac.risk.Risk;
import ac.risk.Violation;

import cn.Log;
import cn.Memory;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AnalyzeEngine {

	/**
	 * Per-user log line: running total, this user's count, number of roles, then the user.
	 */
	private static final String S_USER_RESULT = "Violations:\t%s\t%s\tviolations found in \t%s\trole(s), user %s .";

	private static final String S_STARTING_USER = "Violations:\t%s\tStarting new hash with %s";

	/**
	 * Scratch list for one user's violations; it is empty again before the next user is checked.
	 */
	private static final ArrayList<Violation> FOUND_VIOLATIONS = new ArrayList<Violation>();

	/**
	 * Violations of the last freshly checked hash, handed unchanged to listeners for following
	 * users with that same hash.
	 */
	private static Violation[] CURRENT_VIOLATIONS = Violation.EMPTYARRAY;

	private static String CURRENT_HASH = "\t";

	private final Risk[] risks;

	private final AnalysisIterator analysisIterator;

	/**
	 * Running total over all users, cache hits included; userViolationCount is reset for each
	 * user.
	 */
	private int violationCount = 0;
	private int userViolationCount = 0;

	private final ArrayList<ViolationListener> listeners = new ArrayList<ViolationListener>();

	/**
	 * Holds the start time in nanoseconds from analyze until close turns it into the elapsed time.
	 */
	private long timecheck = 0;

	/**
	 * Number of users with at least one violation.
	 */
	private int userCount = 0;

	/**
	 * Set when the loop stops before the iterator is exhausted.
	 */
	private boolean partial = false;

	private boolean lowMemory = false;

	public AnalyzeEngine(final Risk[] risks,
			final AnalysisIterator analysisIterator) {
		this.risks = risks;
		this.analysisIterator = analysisIterator;
		// The cached violations belong to the risks of an earlier engine, so none is reused.
		CURRENT_HASH = "\t";
		// Priority is raised on the constructing thread and lowered again in close on whichever
		// thread calls it.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		Log.log(Memory.statement(
				"AnalyzeEngine set Thread priority to MAX_PRIORITY."));
	}
	
	public void analyze(){
		Log.log(Memory.statement(String.format(
				"Starting analysis with %s risks and %s users for %s listeners.",
				this.risks.length,
				this.analysisIterator.getTotal(),
				this.listeners.size())));

		timecheck = System.nanoTime();
		// Needs at least one user, one risk and one listener, so listeners must be added before
		// this call; otherwise the engine only logs and closes.
		if ((analysisIterator.getTotal() > 0) && (risks.length > 0) && (listeners.size() > 0)) {
			runAnalysis(this);
		} else {
			Log.log("NOTHING TO ANALYZE! Closing engine.");
			close();
		}
	}

	public void addListener(ViolationListener listener) {
		listeners.add(listener);
	}

	public boolean isPartial() {
		return partial;
	}

	public boolean isLowMemory() {
		return lowMemory;
	}

	public void close() {
		timecheck = System.nanoTime() - timecheck;
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		Log.log(Memory.statement(
				"Thread priority normalized post-analysis."));

		Log.log("Violations found in " + this.userCount + " of " + this.analysisIterator.getTotal() + " users processed for analysis.");

		// Average nanoseconds per user, with zero users giving 0. For example, 5,000,000,000 ns
		// over 1,000 users gives 5,000,000 ns, logged as 5 ms.
		final long average = (analysisIterator.getTotal() > 0) ? timecheck / analysisIterator.getTotal() : 0;

		Log.log("AnalyzeEngine found " + this.violationCount + " violations in " + this.userCount + " users while analysing " + this.analysisIterator.getTotal() + " users.");
		Log.log("AnalyzeEngine took " + TimeUnit.NANOSECONDS.toMillis(timecheck) + " ms, averaging to " + TimeUnit.NANOSECONDS.toMillis(average) + " ms per user.");
		Log.log("User iterator spent " + analysisIterator.getTimeSpentGettingUsers() + "ms serving user data.");
		Log.log("AuthorizationBag creation took: " + Risk.getTimeSpentMakingBags() + " ms.");
		Log.log("Closing listeners.");

		// Listeners detached in distribute were already closed and removed, so each remaining one
		// is closed once here.
		for (final ViolationListener vl : listeners) {
			vl.close();
		}
		Log.log("Engine closed.");
	}

	private final ArrayList<ViolationListener> deadListeners = new ArrayList<ViolationListener>();

	/**
	 * Every listener gets the violations, even an empty array. A listener that returns false is
	 * closed and collected, and the collected ones are removed only after the loop so the list is
	 * not changed while iterated. Returns whether any listener remains.
	 */
	private boolean distribute(final AnalysisUser user, final Violation[] violations, final boolean copied) {
		for (final ViolationListener vl : listeners) {
			if (!vl.violationFound(user, violations)) {
				vl.close();
				this.deadListeners.add(vl);
				Log.log(String.format("Detaching listener %s", vl.getClass().getSimpleName()));

			}
		}
		if (deadListeners.size() > 0) {
			Log.log(String.format("Removing %s listeners.", deadListeners.size()));
			listeners.removeAll(deadListeners);
			deadListeners.clear();
		}

		return listeners.size() > 0;
	}

	private static void runAnalysis(final AnalyzeEngine engine) {
		// Memory is checked once before the first user, then after each user.
		boolean MemOk = Memory.ok4Analysis();
		boolean hasListeners = true;

		while (engine.analysisIterator.hasNext() && MemOk && hasListeners) {
			final AnalysisUser analysisUser = engine.analysisIterator.nextUser();


			engine.userViolationCount = 0;
			// Try to minimalize user loads by checking hash.
			if (analysisUser.hash.contentEquals(CURRENT_HASH)) {
				// On a cache hit the counts rise by the cached violations, and the user counts
				// toward userCount only if there are some.
				if (CURRENT_VIOLATIONS.length > 0) {
					engine.violationCount += CURRENT_VIOLATIONS.length;
					engine.userViolationCount += CURRENT_VIOLATIONS.length;
					engine.userCount++;
				}
			} else {
				CURRENT_HASH = analysisUser.hash;
				Log.debug(String.format(S_STARTING_USER,
						engine.violationCount,
						analysisUser.toString() ));

				// A user without roles gets no risk checks and ends with an empty violation array.
				if (analysisUser.roles.length > 0) {

					for (final Risk risk : engine.risks) {
						final Violation violation = risk.checkViolations(analysisUser);

						if (violation != null) {
							engine.violationCount++;
							engine.userViolationCount++;
							FOUND_VIOLATIONS.add(violation);
						}
					}
				}

				// Copying into a new array lets the scratch list be cleared without touching the
				// cached violations.
				if (FOUND_VIOLATIONS.size() > 0) {
					CURRENT_VIOLATIONS = FOUND_VIOLATIONS.toArray(Violation.EMPTYARRAY);
					FOUND_VIOLATIONS.clear();
					engine.userCount++;
				} else {
					CURRENT_VIOLATIONS = Violation.EMPTYARRAY;
				}
			}

			
			hasListeners = engine.distribute(analysisUser, CURRENT_VIOLATIONS, true);

			if (!hasListeners){
				Log.log(Memory.statement("Stopping analysis engine due to lack of listeners. No one is listening."));
				engine.partial = true;
				break;
			}

			MemOk = Memory.ok4Analysis();
			if (!MemOk){
				Log.log(Memory.statement("Stopping analysis engine due to lack of memory."));
				engine.partial = true;
				engine.lowMemory = true;
				break;
			}

			
			
			// Not logged for a user at which analysis stops.
			Log.log(String.format(S_USER_RESULT,
					engine.violationCount,
					engine.userViolationCount,
					analysisUser.roles.length,
					analysisUser.toString()));

		}
		// Reached after a normal end and after either break.
		engine.close();
	}
}
