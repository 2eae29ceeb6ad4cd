package cn.rallalin;

import cn.Config;
import cn.Log;
import cn.Memory;

import ic.Scheduler;

import java.io.InputStream;
import java.io.InputStreamReader;

public class TaskHandler {

    /*
     * Calls the class or the different classes that exists to perform a
     * particular task depending on the type. If new Task types are added set
     * method must be called here.
     */
    public static boolean handle(Task task) {

        boolean success = false;

        switch (task.type) {

        case TaskType.CN_SCHEDULER:
            success = Scheduler.schedule(task);
            // The notification scheduler runs even when the first scheduler fails, and the task
            // counts as a success if either one succeeds.
            success |= apm.notification.Scheduler.schedule();
            break;

        // An unknown type returns false, which main turns into exit code 2.
        default:
            Log.log("No valid task type: '" + task.type + "'");

        }
        return success;
    }

    /**
     * This is static and shared across all calls and threads. It doubles from 5 before each retry:
     * 10, 20, ... 640, then 1280 stops further retries, so there are at most 8 retries.
     */
    private static int waitSeconds = 5;

    /*
     * Executes a java process and reads its output and error streams into
     * separate buffers. The thread blocks until the process is complete.
     * 
     * If error or output stream contains "insufficient memory" the wait time
     * is doubled and the process is retried after sleeping that many seconds,
     * until the wait time reaches 1000 or more; then it fails and the wait
     * time is reset to 5 seconds.
     */

    public static int executeJVM(String executionString, Task task) {

        int exitcode = 0;

        /*
         * Assembling controller specific java parameters.
         */
        try {
            String javaLocation = Config.getJavaExecutionPath();
            String javaMemory;

            /*
             * If less memory is available than the configured Xmx, size the
             * JVM to the memory that is currently free.
             */
            if (Memory.getAvailableSystemMemory() < Memory.toBytes(Config.getJavaXmx())) {
                // Waits 1.5 s, then measures the free memory again before sizing the JVM.
                Thread.sleep(1500);
                long xmx = Memory.getAvailableSystemMemory() - Memory.toBytes("32M");
                long xms = Memory.toBytes(Config.getJavaXms(xmx));
                javaMemory = " -Xmx" + Memory.bytesToShortText(xmx) + " -Xms" + Memory.bytesToShortText(xms) + " ";
            } else {
                javaMemory = " -Xmx" + Config.getJavaXmx() + " -Xms" + Config.getJavaXms(Memory.toBytes(Config.getJavaXmx())) + " ";
            }
            Log.log("Starting java process: " + javaLocation + javaMemory + executionString);
            // The command is split on whitespace, so paths or arguments that contain spaces break
            // apart.
            Process process = Runtime.getRuntime().exec(javaLocation + javaMemory + executionString);
            if (task != null) {
                long jpid = process.pid();
                Log.log("Registrering JVM pid: " + jpid);
                // The child's pid is stored in the task attributes, so the process can be
                // identified from outside while it runs.
                task.getAttributes().setJpid(jpid);
            }
            // Read the output from the command
            InputStream inputStream = process.getInputStream();
            InputStreamReader stdoutReader = new InputStreamReader(inputStream);

            // Read errors from the command
            InputStream errorStream = process.getErrorStream();
            InputStreamReader stderrReader = new InputStreamReader(errorStream);

            // Get error stream, on its own thread while stdout is drained below, so that neither
            // pipe can fill up and block the child.
            StringBuffer standardError = new StringBuffer();
            Thread stderrThread = new Thread(() -> {
                char[] errBuffer = new char[1024];
                int errorCharsRead = 0;
                try {
                    while ((errorCharsRead = stderrReader.read(errBuffer)) > 0) {
                        standardError.append(errBuffer, 0, errorCharsRead);
                    }
                } catch (Exception e) {
                    Log.logException(e);
                }
            });
            stderrThread.start();

            // Get input stream
            int outCharsRead;
            char[] outBuffer = new char[1024];
            StringBuffer standardOutput = new StringBuffer();
            while ((outCharsRead = stdoutReader.read(outBuffer)) > 0) {
                standardOutput.append(outBuffer, 0, outCharsRead);
            }
            Log.log("Standard output: " + standardOutput.toString());
            stderrThread.join();

                String errors = standardError.toString();
                // Check for insufficient memory and resubmit the job again.
                if (errors.length() > 0 || standardOutput.toString().contains("insufficient memory")) {

                    Log.log("Error output: " + errors);

                    if (errors.contains("insufficient memory") || standardOutput.toString().contains("insufficient memory")) {
                        if (waitSeconds < 1000) {
                            waitSeconds *= 2;
                            Log.log("JOB FAILED! WILL RETRY IN " + waitSeconds + " seconds!");

                            Log.log("Job failed due to insuffient memory available. Will wait " + waitSeconds + " seconds before retrying.");
                            try {
                                Thread.sleep(waitSeconds * 1000);
                            } catch (Exception e) {
                                Log.log("SLEEPING THREAD FOR " + waitSeconds + " SECONDS FAILED!!!");
                                Log.logException(e);
                            }
                            Log.log("Retrying...");
                            // The retry is recursive and returns the exit code of the new attempt.
                            // This process's exit code is never collected.
                            return executeJVM(executionString, task);
                        }
                        Log.log("JOB FAILED! NOT RETRYING AGAIN!");
                        waitSeconds = 5; // Reset the wait time to the base.
                        // The retry limit has been reached, so 1 is returned as the exit code and
                        // the process is not waited on.
                        return 1;
                    } else {
                        // If not insufficient memory, we don't increase the wait time.
                        waitSeconds = 5;
                    }
                } else {
                    // If the error and standard output is empty we return the wait time to its base value.
                    waitSeconds = 5;
                }

            // Returns the return status of the process. Call will block until the command terminates.
            exitcode = process.waitFor();
            Log.log("Standard exit " + exitcode);
        } catch (Exception e) {
            Log.log("Task execution in TaskHandler.startTask failed!");
            Log.logException(e);
            // A launch or read failure is reported to the caller as an error.
            exitcode = 1;
        }

        return exitcode;
    }

    /*
     * Returns the execution string for the csvToExcel converter.
     */
    public static String getConverterExecutionString() {

        return Config.getJavaStandardIncludes() + " csvToExcel ";
    }
}
