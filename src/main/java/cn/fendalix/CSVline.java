package cn.fendalix;

import java.util.ArrayList;

/**
 * One line of a CSVfile, built cell by cell. start() fixes the cells so far as a prefix that
 * write() and reset() go back to, so rows that share their first columns are written in turn.
 */
public class CSVline
{
    private final CSVfile file;
    private final int columns;
    private final ArrayList<String> cells;
    /**
     * Cells before this index survive write() and reset(). Everything after it is per row.
     */
    private int prefix = 0;
    
    public CSVline(CSVfile file, int columns)
    {
        this.file = file;
        this.columns = columns;
        this.cells = new ArrayList<>(columns);
    }
    
    /**
     * Makes a value safe for a ';' separated field, as Spreadsheet.writeCSVLine does; null gives "".
     */
    public static String formatCSVcontent(String value)
    {
        return value == null ? "" : Spreadsheet.escapeSpecialCharacters(value);
    }
    
    public void add(String value)
    {
        cells.add(formatCSVcontent(value));
    }
    
    public void add(String[] values)
    {
        for (String value : values)
        {
            add(value);
        }
    }
    
    /**
     * Adds values that formatCSVcontent has already formatted.
     */
    public void addFormatted(String[] values)
    {
        for (String value : values)
        {
            // Values are taken as they are. Raw values added here are written unescaped.
            cells.add(value);
        }
    }
    
    public void set(int column, String value)
    {
        // The column is 0-based. Missing cells before it are filled with "".
        while (cells.size() <= column)
        {
            cells.add("");
        }
        cells.set(column, formatCSVcontent(value));
    }
    
    /**
     * Writes the cells, filled up to the line's width, then goes back to the prefix.
     * 
     * @return false when the file is full or the write failed.
     */
    public boolean write()
    {
        // Short lines are padded to the width. Longer lines are written with all their cells.
        while (cells.size() < columns)
        {
            cells.add("");
        }
        boolean written = file.writeLine(cells.toArray(new String[0]));
        // The cells go back to the prefix even when the write failed.
        reset();
        return written;
    }
    
    /**
     * Writes the values as a whole line of their own.
     */
    public boolean write(String[] values)
    {
        // Bypasses the cells and the prefix entirely.
        return file.writeUnformattedLine(values);
    }
    
    public void start()
    {
        // Call after adding the shared first cells. Later write() calls keep them.
        prefix = cells.size();
    }
    
    public void reset()
    {
        while (cells.size() > prefix)
        {
            cells.remove(cells.size() - 1);
        }
    }
    
    public void clear()
    {
        // Drops the prefix too, unlike reset().
        cells.clear();
        prefix = 0;
    }
}
