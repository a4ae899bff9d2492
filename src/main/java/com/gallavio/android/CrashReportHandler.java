package com.gallavio.android;

import android.os.Debug;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.AppLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * A crash handler that stores the crash report in the configuration
 * and then passes the exception to the previous default handler.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;
    private Configuration configuration;

    public CrashReportHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    /**
     * Installs this handler as the process default, wrapping whatever handler was there before.
     * Calling it again returns the already installed instance instead of chaining a second one, so
     * the crash report is never written twice.
     */
    public static CrashReportHandler install() {
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(defaultHandler instanceof CrashReportHandler)) {
            CrashReportHandler crashReportHandler = new CrashReportHandler(defaultHandler);
            Thread.setDefaultUncaughtExceptionHandler(crashReportHandler);
            return crashReportHandler;
        }
        return (CrashReportHandler)defaultHandler;
    }

    @Override
    public void uncaughtException(final Thread thread, Throwable e) {
        // Everything here is wrapped so the handler never throws; an exception escaping from it
        // would hide the original crash.
        try {
            // Add some useful information to the log
            AppLogger.error("AppDefaultUncaughtExceptionHandler",
                    () -> "Caught unhandled exception in thread " + thread,
                    e
                    );
            
            AppLogger.error("AppDefaultUncaughtExceptionHandler", () -> "****** MEMORY INFO ******");
            AppLogger.error("AppDefaultUncaughtExceptionHandler",
                    () -> "Heap max memory:" + Runtime.getRuntime().maxMemory()
                    );
            AppLogger.error("AppDefaultUncaughtExceptionHandler",
                    () -> "Heap total memory:" + Runtime.getRuntime().totalMemory()
                    );
            AppLogger.error("AppDefaultUncaughtExceptionHandler",
                    () -> "Heap free memory:" + Runtime.getRuntime().freeMemory()
                    );
            AppLogger.error("AppDefaultUncaughtExceptionHandler",
                    () -> "Native heap size:" + Debug.getNativeHeapSize()
                    );
            AppLogger.error("AppDefaultUncaughtExceptionHandler",
                    () -> "Native heap allocated size:" + Debug.getNativeHeapAllocatedSize()
                    );
            AppLogger.error("AppDefaultUncaughtExceptionHandler",
                    () -> "Native heap free size:" + Debug.getNativeHeapFreeSize()
                    );

            // Building or saving the report may itself fail; that failure is swallowed so the
            // previous handler still gets the original exception.
            try {
                Date date = new Date();

                StringWriter result = new StringWriter();
                result.append("local date: ").append(date.toString()).append("\n");
                PrintWriter printWriter = new PrintWriter(result);
                e.printStackTrace(printWriter);

                // The configuration is only attached after it is created during startup, so a
                // crash before then is logged but not stored as a report.
                if (configuration != null) {
                    // The stored report starts with the local date line, followed by the full
                    // stack trace printed into the same writer.
                    configuration.setCrashReport(result.toString());
                    // The report is committed now, as the save below may only be scheduled and
                    // the default handler ends the process next.
                    configuration.setString("LAST_CRASH_REPORT", result.toString(), true);
                    configuration.scheduleSave();
                }
            } catch (Throwable ex) {

                // to manage unhandled exception in the unhandled exception...
            }
            
            // We must call the default exception handler in the end
            defaultHandler.uncaughtException(thread, e);
        } catch(Throwable t) {
            // This is a critical section, so we need to be sure we never throw 
            // from here. 
        }
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }
}
