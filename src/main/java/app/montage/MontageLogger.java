/*
 * Adapts the RealTimes SDK logging interface to AppLogger. Every call is logged under the fixed
 * tag "RtLog", with the SDK's own tag prefixed in brackets, and always returns true. Warnings and
 * every overload that carries a Throwable are logged at error level, whatever the SDK level.
 */
package app.montage;

import com.gallavio.util.AppLogger;
import com.altarel.realtimes.sdksupport.RtLog;

/**
 * Forwards the RealTimes SDK log output to the app logger
 */
public class MontageLogger implements RtLog {
    @Override
    public boolean d(String tag, String msg) {
        // The message is passed to AppLogger as a lambda rather than a finished string. For
        // example, tag "Net" and msg "ok" produce "[Net] ok".
        AppLogger.debug("RtLog", () -> String.format("[%s] %s", tag, msg));
        return true;
    }

    @Override
    public boolean e(String tag, String msg) {
        AppLogger.error("RtLog", () -> String.format("[%s] %s", tag, msg));
        return true;
    }

    @Override
    public boolean i(String tag, String msg) {
        AppLogger.info("RtLog", () -> String.format("[%s] %s", tag, msg));
        return true;
    }

    @Override
    public boolean v(String tag, String msg) {
        // Verbose SDK output maps to AppLogger's trace level.
        AppLogger.trace("RtLog", () -> String.format("[%s] %s", tag, msg));
        return true;
    }

    @Override
    public boolean w(String tag, String msg) {
        // Warnings without a Throwable are logged at error level, not at a warning level.
        AppLogger.error("RtLog", () -> String.format("[%s] %s", tag, msg));
        return true;
    }

    /**
     * Every overload with a Throwable, including d, i and v, logs at error level and passes the
     * Throwable through.
     */
    @Override
    public boolean d(String tag, String msg, Throwable tr) {
        AppLogger.error("RtLog", () -> String.format("[%s] %s", tag, msg), tr);
        return true;
    }

    @Override
    public boolean e(String tag, String msg, Throwable tr) {
        AppLogger.error("RtLog", () -> String.format("[%s] %s", tag, msg), tr);
        return true;
    }

    @Override
    public boolean i(String tag, String msg, Throwable tr) {
        AppLogger.error("RtLog", () -> String.format("[%s] %s", tag, msg), tr);
        return true;
    }

    @Override
    public boolean v(String tag, String msg, Throwable tr) {
        AppLogger.error("RtLog", () -> String.format("[%s] %s", tag, msg), tr);
        return true;
    }

    @Override
    public boolean w(String tag, String msg, Throwable tr) {
        AppLogger.error("RtLog", () -> String.format("[%s] %s", tag, msg), tr);
        return true;
    }
}
