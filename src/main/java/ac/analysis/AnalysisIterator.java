package ac.analysis;

/**
 * Serves the users (or roles as pseudo-users) that the AnalyzeEngine analyses, one at a time.
 */
public interface AnalysisIterator {

	/**
	 * Call only while hasNext is true.
	 */
	AnalysisUser nextUser();

	boolean hasNext();

	/**
	 * The number of users served in all, not the number left.
	 */
	int getTotal();

	/**
	 * Milliseconds spent reading users from the database.
	 */
	long getTimeSpentGettingUsers();
}
