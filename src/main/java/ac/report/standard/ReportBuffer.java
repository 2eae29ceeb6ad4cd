package ac.report.standard;

import cn.fendalix.CSVline;

import java.util.ArrayList;

/**
 * Collects the cause cells of the detailed report and keeps the written cause lines of each
 * violation, so ReportDetailed can replay them for the next user with the same role hash. Each
 * violation slot ends with one open entry, which the replay leaves out.
 */
class ReportBuffer {

    /**
     * One slot per violation of the current hash, each holding the formatted cause lines.
     */
    static ArrayList<ArrayList<String[]>> data = new ArrayList<>();

    /**
     * Static, so one buffer serves one report at a time in the JVM.
     */
    private static ReportDetailed report;
    private static final ArrayList<String> cells = new ArrayList<>();

    static void startReportBuffer(ReportDetailed r) {
        report = r;
        data.clear();
        cells.clear();
    }

    static void readyBuffer(int nViolations) {
        // Replaces the list rather than clearing it, so a list taken from data earlier keeps its
        // slots.
        data = new ArrayList<>(nViolations);
        cells.clear();
    }

    static void newViolation() {
        ArrayList<String[]> slot = new ArrayList<>();
        // Every slot starts with the open null entry that output fills.
        slot.add(null);
        data.add(slot);
        cells.clear();
    }

    static void add(String cell) {
        // Cells are formatted when added, so the kept lines can be written again as they are.
        cells.add(CSVline.formatCSVcontent(cell));
    }

    /**
     * Writes the collected cells after the line's prefix and keeps them in the current slot.
     */
    static boolean output() {
        String[] line = cells.toArray(new String[0]);
        cells.clear();
        // Needs a slot from newViolation; with none, data.get(-1) throws.
        ArrayList<String[]> slot = data.get(data.size() - 1);
        // Fills the open entry and opens a new one, so a slot with 2 lines holds 3 entries, the
        // last null.
        slot.set(slot.size() - 1, line);
        slot.add(null);
        report.currentLine.addFormatted(line);
        return report.output();
    }
}
