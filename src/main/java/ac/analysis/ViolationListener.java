package ac.analysis;

import ac.risk.Violation;

/**
 * Receives the violations the AnalyzeEngine finds for each user.
 */
public interface ViolationListener {

	/**
	 * @return false when the listener wants no more violations; the engine then closes and
	 *         detaches it.
	 */
	boolean violationFound(AnalysisUser user, Violation[] violations);

	/**
	 * Also called by the engine when violationFound returns false.
	 */
	void close();
}
