package cn.fendalix;

import ac.report.standard.ReportHandler;
import ac.report.tools.Settings;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.Translator;
import cn.Utils;
import cn.rallalin.Task;
import cn.rallalin.TaskHandler;
import cn.rallalin.TaskType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import um.report.Report;

/**
 * Starts and converts a report according to a Task.
 * 
 */
public class ReportStarter 
{
    /**
     * Maps a task type to the report's base filename, which is shared by the report JVM, the
     * converter and the size check below. For example, type 0 with id 42 gives "UM_Report_42".
     * Type 999 returns at once, so the id comes first and the extension is included: id 42 gives
     * "42ERROR_MESSAGE.txt". Any other type logs a warning and gives "Unknown" + id.
     */
    public static String getBaseFilename(int type, int id)
    {
        String baseFilename = "";
        
        switch (type)
        {
            case TaskType.UM_REPORT:
                baseFilename = "UM_Report_";
                break;
                
            case TaskType.AC_REPORT:
                baseFilename = "AC_RiskAnalysis_";
                break;
            
            case TaskType.APM_REPORT:
                baseFilename = "APM_Report_";
                break;
        
            case TaskType.IC_AC_AUTO_REPORT:
                baseFilename = "IC_AC_Auto_Report_";
                break;
         
            case 999: // Error message file, not tied to a specific report.
                return id + "ERROR_MESSAGE.txt";
                
            default:
                baseFilename = "Unknown";
                Log.log("getBaseFilename Report type '" + type + "' not valid. Returning Unknown.");
                break;
        }
        
        return baseFilename + id; // If none of the cases are triggered with a return statement we will add the id to the base_filename and return it.
    }
    
    /**
     * Runs the report in a separate JVM chosen by task type. It then checks the output, converts
     * it to xlsx or compresses the csv, and sets the task status. The process exits with 1
     * (error), 2 (partial) or 0.
     */
    public static void main(String[] args) 
    {
        Arguments arguments = Arguments.handle(args);
        
        // Get Task
        int task_id = arguments.getInt("taskid");
        Task task = Task.getById(task_id);
        
        // Populate parameters for java
        String params = "inifile=" + Config.getIniPath() + " "
            + "user=" + Config.getRemoteUser() + " "
            + "system=" + task.system + " "
            + "client=" + task.client + " "
            + "taskid=" + task_id + " ";
                
        String logfileparam = "logfile=" + Log.getFilename() + "_content.log" + " ";
        
        // Class filenames and its directories should not contain any spaces.
        Settings settings = new Settings(task.params);        
        Translator translator = Translator.getInstance(settings.getLanguageISO());  // Activate translation for the Task.
        
        // Types other than 0, 7 and 13 keep exit code 3. Because 3 is neither 1 nor 2, the status
        // logic below sets status 2 and the process exits with 0.
        int exitCode = 3; // Will be set if we have no task defined.
        int exitCodeXlsx = 0;
        switch (task.type)
        {
            case TaskType.UM_REPORT:
                exitCode = TaskHandler.executeJVM(Report.getExecutionString() + params + logfileparam, task);
                break;
                
            case TaskType.AC_REPORT:
                exitCode = TaskHandler.executeJVM(ReportHandler.getExecutionString() + params + logfileparam, task);
                break;
                
            case TaskType.APM_REPORT:
                exitCode = TaskHandler.executeJVM(apm.report.Report.getExecutionString() + params + logfileparam, task);
                break;
                
            default:
                Log.log("Report type not defined.");
                break;
        }
        
        Log.log("Report had exit code " + exitCode);
        
        // Report subtype; "UR" (user rights) reports are handled separately.
        String reportType = settings.getString("type");
        reportType = Utils.isEmpty(reportType) ? "" : reportType;
        
        // UR reports and type 13 skip everything in this block, including setStatus, so their task
        // status is not changed here.
        if (!"UR".contentEquals(reportType) && task.type != TaskType.APM_REPORT) // UR reports and APM does not need to be converted/checked for size 
        {                
            // Check if conversion is complete, or needed.
            if (exitCode == 1) // The report might have been canceled and we are left with unfinished reports.
            {
                // A report that exits with 1 may still have written output. For Excel, both the
                // selections csv and the data csv must exist, because the converter reads both.
                // The exit code is then raised to 2 (partial) so that conversion still runs.
                if (settings.isExcel() && new File(Config.getReportPath() + getBaseFilename(task.type, task.id) + "_selections.csv").exists()
                    && new File(Config.getReportPath() + getBaseFilename(task.type, task.id) + ".csv").exists())
                {
                    exitCode = 2;
                    Log.log("Report had exit code 1 but files exists and we assume it is partial. Setting exitCode = " + exitCode);
                }

                else if (!settings.isExcel() && new File(Config.getReportPath() + getBaseFilename(task.type, task.id) + ".csv").exists())
                {
                    exitCode = 2;
                    Log.log("Report had exit code 1 but the file exists and we assume it is partial. Setting exitCode = " + exitCode);
                }
            }

            // Runs on 0, 2 and 3. Only a hard error (1) skips conversion and compression.
            if (exitCode != 1)
            {
                if (settings.isExcel())
                {
                    task.setStatusDetails(translator.getText("Converting to .xlsx"));                    
                    exitCodeXlsx = convertReport(task, translator, logfileparam, null);// Convert files to Excel               
                    task.setStatusDetails(translator.getText("Complete"));
                }

                else
                {
                    // Compress report file if it is large.
                    String csvFilename = Config.getReportPath() + getBaseFilename(task.type, task.id) + ".csv";
                    
                    try
                    {
                        long size = Files.size(Paths.get(csvFilename));

                        // The threshold is 50 * 1024 * 1024 = 52,428,800 bytes. Above it, the
                        // task's report filename is replaced with the name returned for the zip
                        // file.
                        if (size > 50 * 1024 * 1024) // Smaller files don't need to be compressed
                        {
                            task.setStatusDetails(translator.getText("Compressing file size {1}B", new String[]{size + ""}));
                            task.getAttributes().setReportFilename(CSVfile.compressToZipFile(csvFilename));
                        }
                    }
                    
                    catch (IOException e)
                    {
                        Log.log("Unable to get filesize from '" + csvFilename + "'.");
                        Log.logException(e);
                    }
                }
            }
                    
            // The converter runs in another JVM and writes status_details itself, so the task is
            // read again before its status is set.
            task = Task.getById(task_id); // Update to read the new status_details from csvToExcel

            // Success (0), Partially finished (2) or Error (1)
            if (exitCode != 1 && exitCodeXlsx != 1) // No errors
            {
                if (exitCode != 2 && exitCodeXlsx != 2)
                {
                    task.setStatus(Task.STATUS_COMPLETE);
                }
                else
                {
                    task.setStatus(Task.STATUS_PARTIAL);
                }                    
            }            

            else
            {
                task.setStatus(Task.STATUS_FAILED);
            }
        }
        
        // These run before System.exit, since no code after an exit call is reached.
        DB.close();
        Log.close();
        
        // An error (1) from either step takes precedence over a partial result (2).
        if (exitCode == 1 || exitCodeXlsx == 1)
        {
            System.exit(1);
        }
        
        if (exitCode == 2 || exitCodeXlsx == 2)
        {
            System.exit(2);
        }
        
        System.exit(0);
    }
    
    /**
     * 
     * CN calls convertReport when there is a need to convert the report to Excel
     *
     * @param task  The task
     * @param translator    The translator used for this task
     * @param logfilename The logfile parameter created for this run
     * @param filename  Name of the csv file. This is only needed if we call this from other tasks than ReportStarter.
     * @return The exit code from the converter.
     */
    public static int convertReport(Task task, Translator translator, String logfilename, String filename)
    {
        int exitCodeXlsx = 0;
        
        // Sleep so that the last .csv file is closed before we try converting it.
        try 
        {
            // A short pause of 50 ms before the converter opens the last csv. An interrupt is only
            // logged, and conversion still goes ahead.
            Thread.sleep(50);
        } catch (InterruptedException e) 
        {
            Log.log("Thread sleep before executing csvToExcel FAILED!");
            Log.logException(e);
        }

        // A null or empty filename falls back to the base name for the task's type and id.
        if (Utils.isEmpty(filename))
        {            
            filename = getBaseFilename(task.type, task.id);
        }

        // Convert the csv files to an xlsx file
        exitCodeXlsx = TaskHandler.executeJVM(TaskHandler.getConverterExecutionString() + logfilename + Config.getReportPath() + filename + "_selections.csv " + translator.getText("Selections") + " " + Config.getReportPath() + filename + ".csv " + translator.getText("Data") + " ", task);
        Log.log("csvToExcel had exit code " + exitCodeXlsx);
                
        return exitCodeXlsx;
    }           
    
}
