/*
 * Keeps log text in files under the app-private "logs" directory, with each file named by local
 * time down to the second. writeLogToFile appends to the file for the current second. getLogFiles
 * returns every file newest first. purgeLogs deletes the oldest files so that at most
 * numLogsToKeep remain, using getLogFilesToPurge to pick them by last-modified time. No fields
 * hold state and each method reads the directory again, so the calls can come in any order.
 */
package com.Obletra.VideoPlayer.Helpers;

import android.content.Context;

import com.Obletra.VideoPlayer.ObletraLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stores the log messages as text files in the app-private "logs" directory, one file a second,
 * and trims the oldest files.
 */
public class LoggingService implements ILoggingService {

    public static final String TAG = "LoggingService";

    public LoggingService() { }

    @Override
    public void purgeLogs(final int numLogsToKeep, final Context context) {

        // getDir creates the directory when it does not yet exist.
        final File directory = context.getDir("logs", Context.MODE_PRIVATE);
        final File folder = new File(directory.toString());
        final File[] listOfLogs = folder.listFiles();

        // Example: keeping 5 with 8 files present goes on to purge 3; with 5 or fewer files the
        // method returns without deleting.
        if (numLogsToKeep >= listOfLogs.length) {
            ObletraLog.d(TAG, "No need to purge logs. numLogsToKeep: " + numLogsToKeep +
                                   " number of files in directory: " + listOfLogs.length);
            return;
        }

        // The list wraps the array, so the sort in getLogFilesToPurge reorders it in place before
        // the oldest entries are taken.
        final List<File> filesToPurge = getLogFilesToPurge(Arrays.asList(listOfLogs), numLogsToKeep);
        for (final File logFile : filesToPurge) {
            ObletraLog.i(TAG, "Purging log: " + logFile.getAbsolutePath() + " numLogsToKeep: " + numLogsToKeep);
            // A failed delete is only logged, and the loop continues with the next file.
            if (!logFile.delete()) {
                ObletraLog.w(TAG, "Purging log failed: " + logFile.getAbsolutePath() + " numLogsToKeep: " + numLogsToKeep);
            }
        }
    }

    /**
     * Sorts the caller's list in place, oldest first, and returns its first size minus
     * numLogsToKeep entries as a view of that list. Example: 8 files and keep 5 returns the 3
     * oldest. numLogsToKeep must lie between 0 and the list size, or subList throws. Files with
     * equal times keep their input order, because the sort is stable.
     */
    @Override
    public List<File> getLogFilesToPurge(final List<File> files, final int numLogsToKeep) {
        // sort by last modified date in ascending order
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(final File file, final File file2) {
                // Long comparison avoids the overflow that subtracting two timestamps could cause.
                return Long.valueOf(file.lastModified()).compareTo(file2.lastModified());
            }
        });
        final int numFilesToPurge = files.size() - numLogsToKeep;
        return files.subList(0, numFilesToPurge);
    }

    /**
     * Any IOException from opening or writing is logged and swallowed, so callers never see a
     * failure.
     */
    @Override
    public void writeLogToFile(final String logMessage, final Context context) {
        try {
            final File directory = context.getDir("logs", Context.MODE_PRIVATE);
            final String fileName = createFileName();
            final File file = new File(directory, fileName);
            // Names only go down to the second, so the file is appended to: two writes in the same
            // second both land in it, the later one after the earlier.
            final FileOutputStream fileOutputStream = new FileOutputStream(file, true);
            // The writer encodes with the platform default charset.
            final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            try {
                outputStreamWriter.write(logMessage);
            } finally {
                // Closing in finally also closes the file stream and flushes the text, even when
                // write throws.
                outputStreamWriter.close();
            }
            ObletraLog.d(TAG, "Log file: " + fileName + " saved.");
        }
        catch (IOException e) {
            ObletraLog.e(TAG, "File write failed: " + e.toString());
        }
    }

    @Override
    public File[] getLogFiles(final Context context) {
        final File directory = context.getDir("logs", Context.MODE_PRIVATE);
        final File folder = new File(directory.toString());
        final File[] listOfLogs = folder.listFiles();
        // sort by last modified date in descending order
        Arrays.sort(listOfLogs, new Comparator<File>() {
            @Override
            public int compare(final File file, final File file2) {
                // Comparing file2 to file reverses the order, so the newest file comes first.
                return Long.valueOf(file2.lastModified()).compareTo(file.lastModified());
            }
        });
        return listOfLogs;
    }

    /**
     * The pattern gives names of the form year-month-day_hour:minute:second.txt on a 24-hour clock
     * in the default time zone.
     */
    private String createFileName() {
        final Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US);
        return simpleDateFormat.format(calendar.getTime()) + ".txt";
    }

}
