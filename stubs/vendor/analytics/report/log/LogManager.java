// Stand-in for the Ocean Engine AppLog reporter's logger: errors go to the Android log.
package vendor.analytics.report.log;

import android.util.Log;

import java.util.List;

public final class LogManager {
    private static final LogManager INSTANCE = new LogManager();

    public static LogManager getInstance() {
        return INSTANCE;
    }

    public void logError(List<String> tags, String message, Throwable error) {
        Log.e(String.valueOf(tags), message, error);
    }
}
