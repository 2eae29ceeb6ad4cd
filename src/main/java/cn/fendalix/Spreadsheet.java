/*
 * Builds .xlsx workbooks with Apache POI and writes SQL query results to CSV or xlsx files. An
 * instance holds one workbook: addSheet makes a sheet the active one, writeHeaders writes row 0
 * and resets the row counter, and the write methods then move the counter forward, so data starts
 * at row 1. Call addSheet before any other sheet method, because activeSheet is null until then.
 * save writes and closes the workbook, so it is the last call on an instance. The static methods
 * build their own workbook or file from a statement run through DB.getData, and they share the
 * header and CSV line helpers.
 */
package cn.fendalix;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.Translator;
import cn.Utils;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Create and save sheets and rows
 * Maximum number of rows per sheet is defined by MAX_ROWS
 * Format/Style is set during constructor
 */
public class Spreadsheet
{
    /**
     * 1,048,576 is the row limit of an xlsx sheet, so valid row indices run from 0 to MAX_ROWS -
     * 1.
     */
    public static final int MAX_ROWS = 1_048_576;
    private final XSSFWorkbook workbook;
    private final XSSFFont boldFont;
    private final Translator translator;
    private XSSFSheet activeSheet;
    /**
     * Index of the last row written; writeHeaders sets it to 0 and writeRow, writeRowBold and
     * writeRowVertically each add one before they write.
     */
    private int currentRow = 0;
    
    public Spreadsheet(Translator translator)
    {
        this.translator = translator;        
        this.workbook = new XSSFWorkbook();
        
        // One bold font serves all three styles. The style fields are declared further down with
        // null initializers, but Java runs field initializers before the constructor body, so the
        // values assigned here stand.
        boldFont = this.workbook.createFont();
        boldFont.setBold(true);
        
        // These styles belong to this instance's workbook.
        CELLSTYLE_BOLD = this.workbook.createCellStyle();
        CELLSTYLE_BOLD.setFont(boldFont);
        
        // Setup style for vertical columns
        CELLSTYLE_VERTICAL = this.workbook.createCellStyle();
        CELLSTYLE_VERTICAL.setFont(boldFont);
        CELLSTYLE_VERTICAL.setRotation((short)90);
        CELLSTYLE_VERTICAL.setVerticalAlignment(VerticalAlignment.BOTTOM);
        CELLSTYLE_VERTICAL.setAlignment(HorizontalAlignment.CENTER);   
        // Setup style for merged columns
        CELLSTYLE_HORISONTAL = this.workbook.createCellStyle();
        CELLSTYLE_HORISONTAL.setFont(boldFont);
        CELLSTYLE_HORISONTAL.setAlignment(HorizontalAlignment.CENTER);
    }
    
    public XSSFSheet addSheet(String title)
    {
        // The sheet name is the translated title. The row counter is not reset here; writeHeaders
        // does that, so a new sheet written without headers continues the previous sheet's row
        // numbering.
        this.activeSheet = this.workbook.createSheet(translator.getText(title));
        return activeSheet;
    }
    
    public void writeHeaders(String[] headers)
    {
        String[] translatedHeaders = new String[headers.length];
        
        int i = 0;
        for (String header : headers)
        {
            translatedHeaders[i++] = translator.getText(header);
        }
        
        // Resetting to 0 makes the next writeRow target row 1, directly under the headers written
        // into row 0.
        this.currentRow = 0;
        writeExcelHeaders(translatedHeaders, this.activeSheet, CELLSTYLE_BOLD);
    }
    
    public boolean writeRow(String[] rowData)
    {
        // Returns true while another row still fits. For example, when currentRow is 1,048,574 the
        // row is written at 1,048,575 (the last index) and the method returns false. A call after
        // that writes nothing and also returns false.
        if (this.currentRow < MAX_ROWS - 1)
        {
            XSSFRow row = this.activeSheet.createRow(++this.currentRow);
            XSSFCell cell = null;

            for (int columnIndex = 0; columnIndex < rowData.length; columnIndex++)       
            {
                String content = rowData[columnIndex];

                cell = row.createCell(columnIndex);

                // Numbers with a leading zero, such as 00001, stay text so that the zeros are kept.
                if (Utils.isNumeric(content) && !content.matches("0\\d.*"))
                {
                    // The regex only excludes a zero followed by another digit, so "0" and "0.5"
                    // still become numbers, while "00001" stays text.
                    cell.setCellValue(Double.parseDouble(content));
                }

                else
                {
                    cell.setCellValue(content);
                }           
            }        
            
            return (currentRow < MAX_ROWS - 1);
        }
        
        return false;
    }
    
    public void writeRowBold(String[] rowData)
    {
        // Unlike writeRow, this has neither the MAX_ROWS check nor the leading-zero rule, so
        // "00001" is stored as the number 1.
        XSSFRow row = this.activeSheet.createRow(++this.currentRow);
        XSSFCell cell = null;

        for (int columnIndex = 0; columnIndex < rowData.length; columnIndex++)       
        {
            String content = rowData[columnIndex];
            cell = row.createCell(columnIndex);
            cell.setCellStyle(CELLSTYLE_BOLD);            

            if (Utils.isNumeric(content))
            {
                cell.setCellValue(Double.parseDouble(content));
            }

            else
            {
                cell.setCellValue(content);
            }           
        }
    }
    
    /**
     * Bold style rotated 90 degrees and centred; the constructor sets it and writeRowVertically
     * uses it.
     */
    private CellStyle CELLSTYLE_VERTICAL = null;
    
    /**
     * The first two columns get the plain bold style and every later column gets the rotated
     * style, which suits a header row with narrow columns after two label columns.
     */
    public void writeRowVertically(String[] rowData)
    {
        XSSFRow row = this.activeSheet.createRow(++this.currentRow);
        XSSFCell cell = null;

        for (int columnIndex = 0; columnIndex < rowData.length; columnIndex++)       
        {
            String content = rowData[columnIndex];
            cell = row.createCell(columnIndex);
            
            if (columnIndex < 2)
            {
                cell.setCellStyle(CELLSTYLE_BOLD);
            }
            
            else
            {
                cell.setCellStyle(CELLSTYLE_VERTICAL);
            }

            if (Utils.isNumeric(content))
            {
                cell.setCellValue(Double.parseDouble(content));
            }

            else
            {
                cell.setCellValue(content);
            }           
        }
    }
    
    public void addAutoFilter(int numberOfColumns)
    {
        Log.log("Adding Autofilter.");
        // The filter covers row 0 through the last row written, across columns 0 to
        // numberOfColumns - 1. For example, 5 columns and 10 data rows give A1:E11.
        CellRangeAddress cra = new CellRangeAddress(0, this.currentRow, 0, numberOfColumns - 1);
        this.activeSheet.setAutoFilter(cra);
    }
    
    public void setAutoFilter(int firstColumnIndex, int firstRowIndex, int lastColumnIndex, int lastRowIndex)
    {
        // The parameters come as column, row, column, row, but CellRangeAddress takes first row,
        // last row, first column, last column, so they are reordered here.
        CellRangeAddress cra = new CellRangeAddress(firstRowIndex, lastRowIndex, firstColumnIndex, lastColumnIndex);
        this.activeSheet.setAutoFilter(cra);
    }
    
    private CellStyle CELLSTYLE_HORISONTAL = null;
    public void writeRowSpan(SpanData[] spanData)
    {
        // The row is created at currentRow without moving the counter, so the next writeRow goes
        // to the row below it.
        XSSFRow row = this.activeSheet.createRow(this.currentRow);
        XSSFCell cell = null;

        int columnIndex = 0;
        for (int i = 0; i < spanData.length; i++)      
        {
            SpanData sd = spanData[i];
            cell = row.createCell(columnIndex);
            cell.setCellValue(sd.text);
            cell.setCellStyle(CELLSTYLE_HORISONTAL);
        
            if (sd.columnSpan > 1)
            {
                // A span of 1 needs no merge, so only entries wider than one column create a
                // merged region.
                CellRangeAddress cra = new CellRangeAddress(this.currentRow, this.currentRow, columnIndex, columnIndex + sd.columnSpan - 1);//first; last; first; last
                this.activeSheet.addMergedRegion(cra);
            }       
            
            // Each entry takes columnSpan columns. With spans 1, 3 and 2, the texts go to columns 0,
            // 1 and 4, and columns 1-3 and 4-5 are merged. A span of 0 makes the next entry reuse
            // the same column.
            columnIndex += sd.columnSpan;
        }
    }
    
    /**
     * A failure is only logged; callers get no return value and cannot tell whether the file was
     * written.
     */
    public void save(String filename)
    {
        Log.log("Spreadsheet start saving to " + filename);

        try 
        {
            // Write the output to a file
            FileOutputStream fileOut = new FileOutputStream(filename);
            this.workbook.write(fileOut);
            fileOut.close();
            this.workbook.close();
        }

        catch (IOException e) 
        {
            Log.log("Spreadsheet Save FAILED!");
            Log.logException(e);
        }               
    }
    
    public XSSFSheet getActiveSheet()
    {
        return this.activeSheet;
    }
    
    public int getCurrentRowIndex()
    {
        return this.currentRow;
    }
    
    /**
     * A style must belong to the workbook that uses it, so callers get their styles from this
     * workbook rather than creating their own.
     */
    public CellStyle createCellStyle()
    {
        return this.workbook.createCellStyle();
    }    
    
    /**
     * Save/Write given java.sql.Statement content into CSV file.
     * Saves column names to first row.
     * 
     * @param filename
     * @param statement
     * @return Boolean If successfully saved to file.
     */
    public static boolean CSVFromStatement(String filename, String statement)
    {
        // success only turns false when the result set fails or the file cannot be closed. A
        // single line that fails to write is logged, and the export goes on with success still
        // true.
        boolean success = true;
        
        // Open writer            
        FileWriter myWriter = null;

        try 
        {
            myWriter = new FileWriter(filename); // throws if the file cannot be opened
        } 

        catch (IOException e) 
        {
            Log.log("CSVFromStatement failed to open writer.");
            Log.logException(e);
            // The method returns before the statement is run, so a file that cannot be opened
            // causes no database work.
            return false;
        }

        ResultSet rs = DB.getData(statement);

        try 
        {        
            ResultSetMetaData rsmd = rs.getMetaData();

            int columnCount = rsmd.getColumnCount();
            // One array is reused for the header and for every data row. Each column is
            // overwritten on each pass, so no value from an earlier row carries over.
            String line[] = new String[columnCount];
                            
            // Write header
            for (int i = 0; i < columnCount; i++)
            {
                String header = rsmd.getColumnLabel(i+1);
                // Null labels become empty strings because escapeSpecialCharacters calls methods
                // on its argument.
                line[i] = header == null ? "" : header;
            }

            try 
            {
                boolean headercheck = writeCSVLine(line, myWriter);

                if (!headercheck)
                {
                    Log.log("writeCSVLine header check returned false. " + String.join("\t", line));
                }
            } 

            catch (Exception e) 
            {
                Log.log("CSVFromStatement: writing to file failed headers: " + String.join("\t", line));
                Log.logException(e);
            }

            Log.log("CSVFromStatement: Headers done: " + String.join("\t", line));
            
            // Write data            
            while(rs.next())
            {
                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++)       
                {
                    String data = rs.getString(columnIndex + 1);                
                    // SQL NULL is written as an empty field, which keeps escapeSpecialCharacters
                    // from receiving null.
                    line[columnIndex] = data == null ? "" : data;
                }

                try 
                {
                    boolean check = writeCSVLine(line, myWriter);

                    if (!check)
                    {
                        Log.log("CSVFromStatement: writeCSVLine check returned false.");
                    }

                } 

                catch (Exception e) 
                {
                    Log.log("CSVFromStatement: writing to file failed! Failed data: " + String.join("\t", line));
                    Log.logException(e);
                }
            }

            Log.log("CSVFromStatement: Data done.");
            rs.close();        
        } 

        catch (Exception e1) 
        {
            Log.log("ResultSet next failed in CSVFromStatement!");
            Log.logException(e1);
            success = false;
        }
        
        Log.log("Closing file " + filename);

        try 
        {
            myWriter.close();
        } 

        catch (IOException e) 
        {
            Log.log("Save failed in CSVFromStatement!"); 
            Log.logException(e);
            success = false;
        }
        
        return success;
    }
    
    private CellStyle CELLSTYLE_BOLD = null;
    /**
     * Save/Write given java.sql.Statement content into Excel file.
     * Saves column names to first row.
     * 
     * @param filename
     * @param statement
     * @param sheetTitle
     * @return Boolean If successfully saved to file.
     */
    public static boolean ExcelFromStatement(String filename, String statement, String sheetTitle)
    {
        // This method creates its own workbook and bold style and does not use the instance state,
        // so it needs no Spreadsheet object.
        boolean success = true;
        
        // Setup Workbook
        XSSFWorkbook workbook = new XSSFWorkbook();
        
        // Set bold style
        XSSFFont boldFont = workbook.createFont();
        boldFont.setBold(true);
        CellStyle boldStyle = workbook.createCellStyle();
        boldStyle.setFont(boldFont);       

        // Create sheet
        XSSFSheet sheet = workbook.createSheet(sheetTitle);
        Log.log(Memory.statement("ExcelFromStatement: Workbook started."));         

        ResultSet rs = DB.getData(statement);

        try
        {
            ResultSetMetaData rsmd = rs.getMetaData();
            
            int columnCount = rsmd.getColumnCount();
            String headers[] = new String[columnCount];
            
            // Write header
            for (int i = 0; i < columnCount; i++)
            {
                headers[i] = rsmd.getColumnLabel(i+1);
            }

            writeExcelHeaders(headers, sheet, boldStyle);
            
            Log.log(Memory.statement("ExcelFromStatement: Headers done."));    
            
            // Write data
            XSSFCell cell = null;
            while(rs.next())
            {
                // ResultSet.getRow numbers rows from 1, so the first data row lands at row 1,
                // under the headers in row 0.
                XSSFRow row = sheet.createRow(rs.getRow());
                
                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++)       
                {
                    String content = rs.getString(columnIndex+1);
                    cell = row.createCell(columnIndex);
                    
                    if (Utils.isNumeric(content))
                    {
                        cell.setCellValue(Double.parseDouble(content));
                    }

                    else
                    {
                        cell.setCellValue(content); // no escapeSpecialCharacters for Excel
                    }           
                }
            }

            Log.log(Memory.statement("ExcelFromStatement: Data done."));    
            rs.close();        

            // Activate auto filter
            if (cell != null)
            {
                Log.log(Memory.statement("Adding Autofilter."));
                // The range ends at the last cell written, which is in the last data row and the
                // last column.
                CellRangeAddress cra = new CellRangeAddress(0, cell.getRowIndex(), 0, cell.getColumnIndex());        
                sheet.setAutoFilter(cra);
                Log.log(Memory.statement("Autofilter added."));        

                for (int column = 0; column < headers.length; column++)
                {
                    sheet.autoSizeColumn(column+1);
                } 

                Log.log(Memory.statement("Columns autosized."));    
            }
        } 

        catch (Exception e1) 
        {        
            Log.log("ResultSet next failed in ExcelFromStatement!");
            Log.logException(e1);
            success = false;
        }

        Log.log(Memory.statement("Starting to saving to " + filename)); 

        try 
        {
            // Write the output to a file
            FileOutputStream fileOut = new FileOutputStream(filename);
            workbook.write(fileOut);
            fileOut.close();
            workbook.close();
        }

        catch (IOException e) 
        {
            Log.log("Save failed in ExcelFromStatement!");
            Log.logException(e);
            success = false;
        }
        
        return success;
    }
    
   /**
    * Write Excel headers to given sheet.
    * 
    * @param headers
    * @param sheet
    * @param boldStyle A bold style of the sheet's workbook
    */
    public static void writeExcelHeaders(String[] headers, XSSFSheet sheet, CellStyle boldStyle)
    {
        // Headers always go to row 0 in bold.
        XSSFRow row = sheet.createRow(0);
        // The header always goes to row 0. Each column is auto-sized right after its header is
        // written, so at that point its width fits the header text only.
        row.setRowStyle(boldStyle);        
        XSSFCell cell = null;
        for (int column = 0; column < headers.length; column++)
        {
            cell = row.createCell(column);
            cell.setCellStyle(boldStyle);
            cell.setCellValue(headers[column]); // No escapeSpecialCharacters for Excel
            sheet.autoSizeColumn(column);
            Log.log("Wrote header " + headers[column] + " in column " + column);
        }        
        
        Log.log("Set " + headers.length + " Excel column headers.");
    }    
    
    /**
     * Add given data as a line in CSV file
     * 
     * @param data Array data
     * @param fileWriter Writer to fill with data
     * @return If the line was written successfully.
     */
    public static boolean writeCSVLine(String data[], FileWriter fileWriter)
    {
        // Every field, including the last, is followed by ";". Fields "a", "b" and "c" give
        // "a;b;c;" and then the platform line separator.
        boolean success = true;
        String line = "";
        for (String field : data)
        {
            line += (escapeSpecialCharacters(field) + ";");
        }
        
        line += System.lineSeparator();
        
        try 
        {
            fileWriter.write(line);
        } 

        catch (IOException e) 
        {
            Log.log("writeCSVLine: fileWriter failed.");
            Log.logException(e);
        	// A failed write is logged and reported through the return value; CSVFromStatement
        	// logs it and continues with the next row.
        	success = false;
        }
        
        return success;
    }
    
    /**
    * Convert given data to readable csv format
    * 
    * @param data
    * @return Converted data
    */
    static String escapeSpecialCharacters(String data) 
    {
        // A field without ";", a double quote or a single quote has its line breaks turned into
        // spaces, so "x\ny" becomes "x y". A field with one of those characters is wrapped in
        // quotes, with each double quote doubled: a;b becomes "a;b", and say "hi" becomes "say
        // ""hi""".
        String escapedData = data.replaceAll("\\R", " ");
        escapedData = escapedData.replaceAll("\\n", " ");
        if (data.contains(";") || data.contains("\"") || data.contains("\'")) {
            data = data.replace("\"", "\"\"");
            escapedData = "\"" + data + "\"";
        }
        return escapedData;
    }
    
    /**
     * Column widths are in POI units of 1/256 of a character, so the 12000 cap keeps an auto-sized
     * column at about 46 characters wide.
     */
    public void autoSizeAllColumns(int numberOfColumns)
    {
        for (int i = 0; i < numberOfColumns; i++)
        {
            activeSheet.autoSizeColumn(i);         
            int columnWidth = activeSheet.getColumnWidth(i);
            
            if (columnWidth > 12000)
            {
                activeSheet.setColumnWidth(i, 12000);
            }
        }        
    }
    
}
