package cn;

/**
 * Measures the time a labelled piece of work takes and writes it to the log.
 */
public class Timer {
    private final String label;
    private final long start;

    private Timer(String label) {
        this.label = label;
        // Wall-clock time, so a clock change during the work skews the result.
        this.start = System.currentTimeMillis();
    }

    public static Timer start(String label) {
        return new Timer(label);
    }

    public void logTime() {
        Log.log(label + " took " + (System.currentTimeMillis() - start) + " ms.");
    }
}
