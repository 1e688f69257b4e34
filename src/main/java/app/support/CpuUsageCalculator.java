/*
 * Estimates CPU load from Linux proc stat lines: it reads the first line of /proc/stat or
 * /proc/<pid>/stat, splits it on whitespace, and turns the difference between two samples into a
 * percentage. CpuSnapshot keeps the current and earlier sample strings with their timestamps, and
 * fillUsage reads them to fill a CpuUsage. When no earlier pair of samples exists, the available
 * ticks are estimated from the processor count, a tick rate fixed at construction, and the
 * milliseconds between samples. The percentage methods report -1 when the samples give no usable
 * difference.
 */
package app.support;

import android.os.Build;

import com.bugsee.library.c_2;
import com.bugsee.library.encode.mediacodec.VideoUtilities;
import com.bugsee.library.util.StringUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.IOUtils;

public final class CpuUsageCalculator {
    private static final String TAG = "c";

    /**
     * Processors visible to the runtime, read once; it scales the wall-clock tick estimate.
     */
    private final int processorCount;
    private final float ticksPerMillis;

    public CpuUsageCalculator() {
        this.processorCount = this.countProcessors();
        // When ValueChecks.isTrue succeeds, the native query is skipped and ticks stays null,
        // which leads to the warning and the fallback rate.
        Long ticks = ValueChecks.isTrue(c_2.v().i()) ? null : VideoUtilities.a();
        if (ticks == null) {
            DebugLog.logWarning(TAG, "Failed to get ticks per second from native library.");
        }

        // Falls back to 100 ticks per second; dividing by 1000 gives ticks per millisecond, so 100
        // becomes 0.1.
        this.ticksPerMillis = (float)(ticks == null ? 100L : ticks) / 1000.0F;
    }

    /**
     * Treats column 4 of each split line as idle time and the other columns after the label as
     * work time, then returns work's share of the growth in total time.
     */
    public float calculateCpuUsage(String previousStat, String currentStat) {
        String[] previousParts = this.splitStatLine(previousStat);
        long systemIdleTime1 = this.parseIdleTime(previousParts);
        long systemWorkTime1 = this.sumCpuTimes(previousParts);

        String[] currentParts = this.splitStatLine(currentStat);
        long systemIdleTime0 = this.parseIdleTime(currentParts);
        long systemWorkTime0 = this.sumCpuTimes(currentParts);

        if (systemIdleTime0 >= 0L && systemWorkTime0 >= 0L && systemIdleTime1 >= 0L && systemWorkTime1 >= 0L) {
            long totalCpuTime0 = systemIdleTime0 + systemWorkTime0;
            long totalCpuTime1 = systemIdleTime1 + systemWorkTime1;

            // Total time must have grown, which also rules out division by zero, and work time
            // must not have shrunk; e.g. work 300 to 350 and idle 700 to 750 gives 50 / 100 * 100
            // = 50 percent.
            if (totalCpuTime0 > totalCpuTime1 && systemWorkTime0 >= systemWorkTime1) {
                return (float)(systemWorkTime0 - systemWorkTime1) / (float)(totalCpuTime0 - totalCpuTime1) * 100.0F;
            }
        }

        return -1.0F;
    }

    public String readSystemStat() {
        // From API level 26 this returns null without reading, so callers must cope with a missing
        // system line.
        if (Build.VERSION.SDK_INT >= 26) {
            return null;
        }

        return readStat("/proc/stat");
    }

    /**
     * Index 0 is skipped as the row label; a single unparsable column makes the whole result -1
     * rather than a partial sum.
     */
    public long sumCpuTimes(String[] parts) {
        long resultSum = 0L;

        // every column except the idle time at index 4
        for(int i = 1; i < parts.length; ++i) {
            if (i != 4) {
                try {
                    resultSum += Long.parseLong(parts[i]);
                } catch (NumberFormatException e) {
                    DebugLog.logError(TAG, "", e);
                    return -1L;
                }
            }
        }

        return resultSum;
    }

    public String readProcessStat(int processId) {
        return readStat("/proc/" + processId + "/stat");
    }

    /**
     * The process's CPU time grows by the difference, which is scaled against the available ticks,
     * e.g. 20 ticks used out of 400 available gives 5 percent; availableTicks of zero or less
     * gives -1.
     */
    public float calculateProcessUsage(String previousProcessStat, String currentProcessStat, long availableTicks) {
        long previousProcessCpuTime = this.parseProcessTime(this.splitStatLine(previousProcessStat));
        long currentProcessCpuTime = this.parseProcessTime(this.splitStatLine(currentProcessStat));
        return previousProcessCpuTime >= 0L && currentProcessCpuTime >= previousProcessCpuTime && availableTicks > 0.0 ? (float)(currentProcessCpuTime - previousProcessCpuTime) * 100.0F / (float)availableTicks : -1.0F;
    }

    public long parseIdleTime(String[] parts) {
        try {
            // Only NumberFormatException becomes -1; a line with fewer than five fields throws
            // ArrayIndexOutOfBoundsException to the caller.
            return Long.parseLong(parts[4]);
        } catch (NumberFormatException e) {
            DebugLog.logError(TAG, "", e);
            return -1L;
        }
    }

    public long parseProcessTime(String[] parts) {
        // Indexes 13 and 14 of a /proc/<pid>/stat line are the user and system tick counts;
        // nothing is caught, so a malformed line throws.
        return Long.parseLong(parts[13]) + Long.parseLong(parts[14]);
    }

    public String[] splitStatLine(String line) {
        // Runs of whitespace are collapsed first, so a padded line such as "cpu  10 20" splits
        // into three fields rather than four with an empty one, which keeps the column indexes
        // fixed.
        String mergedSpaces = line.replaceAll("\\s{2,}", " ");
        return mergedSpaces.split("\\s");
    }

    /**
     * Sets processCpuPercent only when both earlier samples exist, otherwise it keeps its old
     * value; totalCpuPercent is written on every call using the ticks from estimateProcessTime.
     */
    public void fillUsage(CpuSnapshot snapshot, CpuUsage result) {
        if (snapshot.previousSystemStat != null && snapshot.previousProcessStat != null) {
            result.processCpuPercent = this.calculateCpuUsage(snapshot.previousProcessStat, snapshot.previousSystemStat);
        }

        long availableTicks = estimateProcessTime(snapshot);
        result.totalCpuPercent = calculateProcessUsage(snapshot.processStat, snapshot.systemStat, availableTicks);
    }

    /**
     * With both earlier samples it subtracts the earlier process line's work and idle columns from
     * the earlier system total; otherwise it estimates, e.g. 4 processors x 0.1 ticks/ms x 1000 ms
     * = 400 ticks.
     */
    private long estimateProcessTime(CpuSnapshot snapshot) {
        if (snapshot.previousProcessStat != null && snapshot.previousSystemStat != null) {
            String[] prevProcessSplit = splitStatLine(snapshot.previousProcessStat);
            long prevWorkTime = sumCpuTimes(prevProcessSplit);
            long prevIdleTime = parseIdleTime(prevProcessSplit);
            String[] prevSystemSplit = splitStatLine(snapshot.previousSystemStat);
            long prevTotalTime = sumCpuTimes(prevSystemSplit) + parseIdleTime(prevSystemSplit);
            return prevTotalTime - prevWorkTime - prevIdleTime;
        } else {
            // estimate the available ticks from the wall clock time
            return Math.round((float)this.processorCount * this.ticksPerMillis * (float)(snapshot.currentTime - snapshot.previousTime));
        }
    }


    private int countProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Returns only the first line, or null when opening or reading fails; closeQuietly also
     * accepts the null reader left by a failed open.
     */
    private String readStat(String filePath) {
        RandomAccessFile reader = null;
        String line = null;

        try {
            reader = new RandomAccessFile(filePath, "r");
            line = reader.readLine();
        } catch (IOException e) {
            DebugLog.logError(TAG, "", e);
        } finally {
            IOUtils.closeQuietly(reader);
        }

        return line;
    }

    /**
     * Result holder written by fillUsage; -1 means that percentage could not be computed.
     */
    public static class CpuUsage {
        public float totalCpuPercent;
        public float processCpuPercent;
    }

    public static class CpuSnapshot {
        public long previousTime;
        public long currentTime;

        public String processStat;
        public String previousProcessStat;
        public String systemStat;
        public String previousSystemStat;

        /**
         * Call once per sample: currentTime is stamped from the wall clock and its old value moves
         * to previousTime, so after the first call previousTime is still 0.
         */
        public void update(String processStat, String systemStat) {
            this.processStat = this.systemStat;
            this.systemStat = systemStat;
            this.previousProcessStat = previousSystemStat;
            this.previousSystemStat = processStat;
            this.previousTime = this.currentTime;
            this.currentTime = System.currentTimeMillis();
        }

        /**
         * Checks only the current pair, not the earlier one that estimateProcessTime needs for its
         * non-estimated branch.
         */
        public boolean hasBothSamples() {
            return !StringUtils.isNullOrEmpty(this.processStat) && !StringUtils.isNullOrEmpty(this.systemStat);
        }
    }
}
