package com.Obletra.VideoPlayer.Helpers;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * Keeps the player's log in app-private files.
 */
public interface ILoggingService {

    /**
     * Deletes the oldest log files so that at most numLogsToKeep remain.
     */
    void purgeLogs(int numLogsToKeep, Context context);

    /**
     * @return the files that have to go so that numLogsToKeep remain, oldest first.
     */
    List<File> getLogFilesToPurge(List<File> files, int numLogsToKeep);

    /**
     * Writes the message to a new log file.
     */
    void writeLogToFile(String logMessage, Context context);

    /**
     * @return the log files, newest first.
     */
    File[] getLogFiles(Context context);
}
