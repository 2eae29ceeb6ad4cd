package cn.fendalix;

import cn.Config;
import cn.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A report file under Config.getReportPath() in the ';' format of Spreadsheet.writeCSVLine. It
 * takes no more lines than an Excel sheet holds when it is to become one, and no more bytes than
 * Config.getCSVlimit().
 */
public class CSVfile
{
    /**
     * Report path and name are joined without adding a separator.
     */
    private final String filename;
    private final boolean isExcel;
    private FileWriter writer;
    private long lineCount = 0;
    private long byteCount = 0;
    
    public CSVfile(String name, boolean isExcel)
    {
        this.filename = Config.getReportPath() + name;
        this.isExcel = isExcel;
        // When opening fails, writer stays null and every writeLine returns false. Nothing is
        // thrown.
        try
        {
            this.writer = new FileWriter(this.filename, StandardCharsets.UTF_8);
        }
        
        catch (IOException e)
        {
            Log.log("CSVfile FAILED to open '" + this.filename + "'.");
            Log.logException(e);
        }
    }
    
    /**
     * Formats the values and writes them as one line.
     */
    public boolean writeUnformattedLine(String[] values)
    {
        String[] formatted = new String[values.length];
        for (int i = 0; i < values.length; i++)
        {
            formatted[i] = CSVline.formatCSVcontent(values[i]);
        }
        return writeLine(formatted);
    }
    
    /**
     * Writes values that are already formatted; false when the file is full or the write failed.
     */
    boolean writeLine(String[] formattedValues)
    {
        StringBuilder line = new StringBuilder();
        for (String value : formattedValues)
        {
            // Every value, the last one too, ends with ';'. readCSV in csvToExcel relies on this.
            line.append(value).append(';');
        }
        line.append(System.lineSeparator());
        
        // A line that would pass a limit is not written at all, so the file never exceeds one. The
        // check counts line.length(), which includes the line separator. With isExcel, at most
        // MAX_ROWS lines are written, header lines included.
        if (writer == null || (isExcel && lineCount >= Spreadsheet.MAX_ROWS) || byteCount + line.length() > Config.getCSVlimit())
        {
            Log.log("CSVfile '" + filename + "' is maxed out or not open after " + lineCount + " lines.");
            return false;
        }
        
        try
        {
            writer.write(line.toString());
            // The counters move only after a successful write.
            lineCount++;
            byteCount += line.length();
            return true;
        }
        
        catch (IOException e)
        {
            Log.log("CSVfile FAILED writing to '" + filename + "'.");
            Log.logException(e);
            return false;
        }
    }
    
    public void close()
    {
        if (writer != null)
        {
            try
            {
                writer.close();
            }
            
            catch (IOException e)
            {
                Log.log("CSVfile FAILED closing '" + filename + "'.");
                Log.logException(e);
            }
            // Nulling the writer makes a second close do nothing and makes later writes return
            // false.
            writer = null;
        }
    }
    
    /**
     * The full path of the file.
     */
    public String getFilename()
    {
        return filename;
    }
    
    public long getLineCount()
    {
        return lineCount;
    }
    
    /**
     * Packs the file into a zip file beside it, named like it with ".zip" for its extension.
     * 
     * @return the path of the zip file, or the path given when packing failed.
     */
    public static String compressToZipFile(String path)
    {
        File file = new File(path);
        // Only the last extension is cut, and only if no '/' or '\' follows its dot:
        // "/r/a.b/report.csv" gives "/r/a.b/report.zip", and "/r/a.b/report" also gives
        // "/r/a.b/report.zip".
        String zipPath = path.replaceFirst("\\.[^./\\\\]*$", "") + ".zip";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
             FileInputStream in = new FileInputStream(file))
        {
            // The entry holds the file name alone, without directories.
            zip.putNextEntry(new ZipEntry(file.getName()));
            in.transferTo(zip);
            zip.closeEntry();
            return zipPath;
        }
        
        catch (IOException e)
        {
            Log.log("CSVfile FAILED compressing '" + path + "'.");
            Log.logException(e);
            // The caller gets the original path back and can go on with the unpacked file.
            return path;
        }
    }
}
