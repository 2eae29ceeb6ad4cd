package cn;

import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SystemUtils;

/**
 * Heap and system memory checks and byte/unit formatting helpers; every method is static and also
 * updates the shared maxUsed high-water mark when it samples the heap.
 */
public class Memory
{

    private static final String MB             = "MB";
    private static final long   B2MB           = 1024l * 1024l;

    public static final long    MAXMEMORY      = Runtime.getRuntime().maxMemory();
    public static final String  MAXMB          = toMB(MAXMEMORY);

    public static long          maxUsed        = 0l;

    /**
     * Threshold of 2.5 GB in bytes: 2.5 * 1024 * 1024 * 1024 = 2684354560.
     */
    private static final double ANALYSIS_MIN_FREE = 2.5d * B2MB * 1024l;

    /**
     * Returns false only when free heap is under 2.5 GB and a forced GC either frees less than 900
     * MB or still leaves under 2.5 GB.
     */
    public static boolean ok4Analysis()
    {
        if (freeBytes() < ANALYSIS_MIN_FREE) {
            final long free = freeMB();
            System.gc();
            final long diff = freeMB() - free;
            Log.log(Memory.statement("Memory.ok4Analysis() GC freed " + diff + " MB."));
            // Both conditions are required: a large gain that still ends below the threshold also
            // fails, and so does a small gain even if it crosses the threshold.
            if (diff < 900l || freeBytes() < ANALYSIS_MIN_FREE) {
                Log.log(Memory.statement("Memory.ok4Analysis() Did not gain enough to continue. Returning FALSE."));
                return false;
            }
        }
        return true;
    }

    public static boolean ok()
    {
        // True only above 256 MB of free heap; exactly 256 MB returns false.
        return freeBytes() > 256l * B2MB;
    }

    public static long freeBytes()
    {
        // free memory = total available - what's occupied
        //              maxMemory()      - (totalMemory() - freeMemory())
        //                = maxMemory() - totalMemory() + freeMemory()
        final Runtime runtime = Runtime.getRuntime();
        // Counts memory the JVM has not yet reserved (max - total) as free, so this can far exceed
        // Runtime.freeMemory().
        final long free = MAXMEMORY - runtime.totalMemory() + runtime.freeMemory();
        final long used = MAXMEMORY - free; // maxMemory() - (total - free)

        // Each call updates the high-water mark; with no synchronization, concurrent calls may
        // lose an update.
        if (used > maxUsed) {
            maxUsed = used;
        }
        return free;
    }

    public static long freeMB()
    {
        // Integer division truncates, so 1.9 MB reports as 1.
        return freeBytes() / B2MB;
    }

    /**
     * Prefixes msg with a one-line heap summary of reserved, max, used and remaining memory, and
     * updates maxUsed the same way freeBytes() does.
     */
    public static String statement(final String msg)
    {
        final Runtime runtime = Runtime.getRuntime();
        final long free = MAXMEMORY - runtime.totalMemory() + runtime.freeMemory();
        final long used = MAXMEMORY - free; // maxMemory() - (total - free)

        if (used > maxUsed) {
            maxUsed = used;
        }
        return "Initialized memory:\t" + toMB(runtime.totalMemory()) + " of max: " + MAXMB + "\tused:\t" + toMB(used) + "\tleaving:\t" + toMB(free) + ".\t" + msg;
    }

    public static void garbageCollector()
    {
        final long start = System.nanoTime();

        // free memory = maxMemory() + freeMemory() - totalMemory()
        long before = MAXMEMORY - (MAXMEMORY - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory());
        Runtime.getRuntime().gc();
        // Used-before minus used-after; it can be negative if allocation outpaces collection
        // between the two samples.
        long freed = before - (MAXMEMORY - (MAXMEMORY - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory()));
        Log.log(Memory.statement("Garbage collector freed " + toMB(freed) + " of memory in " +
                                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) + " ms."));
    }

    /**
     * Truncates to whole MB, e.g. 1572864 bytes gives "1MB".
     */
    public static String toMB(long bytes)
    {
        return bytes / B2MB + MB;
    }

    /**
     * Picks the largest unit whose value stays under 1024, truncating, e.g. 1536 gives "1K" and
     * 5*1024^3 gives "5G"; anything from 1024 T up stays in T.
     */
    public static String bytesToShortText(long numberOfBytes)
    {
        long value = numberOfBytes;
        if (value < 1024l)
        {
            return value + "B";
        }

        value = Math.floorDiv(numberOfBytes, 1024);
        if (value < 1024l)
        {
            return value + "K";
        }

        value = Math.floorDiv(numberOfBytes, 1024 * 1024);
        if (value < 1024l)
        {
            return value + "M";
        }

        value = Math.floorDiv(numberOfBytes, 1024 * 1024 * 1024);
        if (value < 1024l)
        {
            return value + "G";
        }

        value = Math.floorDiv(numberOfBytes, 1024l * 1024l * 1024l * 1024l);
        return value + "T";
    }

    /**
     * Parses a text of a number followed by a unit K/M/G/T
     * (powers of 1024), e.g. 12345K = 12345 times 1024.
     *
     * @param  text - the string
     * @return the count in bytes, 0 for an unknown unit
     */
    public static long toBytes(String text)
    {
        // Throws on an empty string (charAt(-1)) and on a non-numeric prefix; units are
        // case-sensitive, so "12k" returns 0. Large values, e.g. above 8388607 T, overflow the
        // long silently.
        text = text.trim();
        final char unit = text.charAt(text.length() - 1);
        final long number = Long.parseLong(text.substring(0, text.length() - 1));

        switch (unit)
        {
            case 'G':
                return number * 1024l * 1024l * 1024l;
            case 'K':
                return number * 1024l;
            case 'M':
                return number * 1024l * 1024l;
            case 'T':
                return number * 1024l * 1024l * 1024l * 1024l;
            default:
                return 0l;
        }
    }

    /** Returns the available memory of the system in Bytes. */
    public static long getAvailableSystemMemory()
    {
        if (SystemUtils.IS_OS_WINDOWS) {
            return getSystemMemoryWindows();
        }
        return getSystemMemoryLinux();
    }

    private static long getSystemMemoryWindows()
    {
        long freeMemoryBytes = -1;
        Process process = null;

        try
        {
            // Execute the wmic command to get system memory information
            process = Runtime.getRuntime().exec("wmic OS get FreePhysicalMemory /Value");
            // Nothing is written to the command and its error output is not read.
            process.getOutputStream().close();
            process.getErrorStream().close();

            // Read the output of the command; the scanner is closed on every path.
            try (Scanner scanner = new Scanner(process.getInputStream()))
            {
                // If several lines match, the last one wins.
                while (scanner.hasNextLine())
                {
                    String line = scanner.nextLine();
                    if (line.contains("FreePhysicalMemory"))
                    {
                        Log.log("cn.Memory getSystemMemoryWindows " + line);
                        String[] parts = line.split("=");
                        // Throws on a line without '=' or a blank value; the outer catch turns that
                        // into -1.
                        freeMemoryBytes = Long.parseLong(parts[1].trim());
                        // WMIC provides the memory size in Kb (1024 Bytes)
                        freeMemoryBytes *= 1024;
                    }
                }
            }
            process.waitFor();
        }
        catch (Exception e)
        {
            Log.log("cn.Memory getSystemMemoryWindows FAILED!");
            Log.logException(e);
        }
        finally
        {
            // Ends the command when reading its output failed; a finished one is left as it is.
            if (process != null) process.destroy();
        }
        return freeMemoryBytes;
    }

    private static long getSystemMemoryLinux()
    {
        long freeMemoryBytes = -1;

        try
        {
            // Execute the 'cat /proc/meminfo' command to read memory info
            Process process = Runtime.getRuntime().exec("cat /proc/meminfo");

            // Read the output
            Scanner scanner = new Scanner(process.getInputStream());
            // Reads MemAvailable, which is memory usable without swapping, not the smaller
            // MemFree.
            while (scanner.hasNextLine())
            {
                String line = scanner.nextLine();

                // Look for the 'MemAvailable:' entry
                if (line.startsWith("MemAvailable:"))
                {
                    Log.log("cn.Memory getSystemMemoryLinux " + line);
                    // Parse the line
                    String[] parts = line.split("\\s+");
                    // Convert from kB to bytes (1 kB = 1024 bytes)
                    long availableMemoryKb = Long.parseLong(parts[1]);
                    freeMemoryBytes = availableMemoryKb * 1024; // Convert KB to Bytes
                }
            }
            scanner.close();
        }
        catch (Exception e)
        {
            Log.log("cn.Memory getSystemMemoryLinux FAILED!");
            Log.logException(e);
        }
        return freeMemoryBytes;
    }
}
