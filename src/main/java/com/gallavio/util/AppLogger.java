/*
 * Static logging front end that turns each call into an entry holding a level, a level name, a
 * message supplier and the calling thread's name. Each entry is published to an RxJava subject
 * that is drained on one dedicated background thread. That thread checks each entry against the
 * level in force when it is written, not when it was logged. It then evaluates the supplier and
 * passes the line to the configured LogWriter, or to standard output when no writer is set. Lazily
 * built text therefore costs nothing for entries that are filtered out. setLevelAndLock stops
 * setLevelIfUnlocked from changing the level until init runs again.
 */
package com.gallavio.util;

import com.gallavio.functional.ValueSupplier;

import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Executors;

public class AppLogger {

    /**
     * Created once when the class loads. Its single subscriber moves all writing onto a one-thread
     * executor, so entries are written in the order they were enqueued.
     */
    private static PublishSubject<LogEntry> logSubject = createLogSubject();
    
    // 0 = error, 1 = info, 2 = debug, 3 = trace
    private static int level = 1;
    
    /**
     * Set by setLevelAndLock and cleared only by init.
     */
    private static boolean levelLocked = false;
    
    /**
     * Null until init is called, and writeEntry prints to standard output while it is null.
     */
    private static LogWriter writer;

    /**
     * Resets the writer and unlocks the level before applying it, so init overrides any earlier
     * lock. For a level of -1 or lower no separator is queued, and since error is 0 nothing passes
     * the filter at all. For any other level the separator passes, because its level equals the
     * current one.
     */
    public static void init(LogWriter writer, int level) {
        AppLogger.writer = writer;
        writer.reset();
        levelLocked = false;
        setLevelIfUnlocked(level);
        if (level > -1) {
            enqueue(level,"INITLOG", () -> "---------");
        }
    }
    
    public static LogWriter getWriter() {
        return writer;
    }

    /**
     * Sets the log level unless it was locked by setLevelAndLock.
     */
    public static void setLevelIfUnlocked(int newLevel) {
        if(!levelLocked) {
            level = newLevel;
            if (writer != null) {
                writer.setLevel(newLevel);
            }
        }
    }

    public static int getLevel() {
        return level;
    }

	/**
	 * @deprecated  one of the other protocols shouls be prefered
	 */
	@Deprecated
	public static void trace(String message) {
		trace(new LazyTraceMessage(message));
	}

	/**
	 * Sets the log level and locks it so that setLevelIfUnlocked cannot change it anymore.
	 */
	public static void setLevelAndLock(int newLevel) {
		level = newLevel;
		levelLocked = true;
		if (writer != null) {
			writer.setLevel(newLevel);
		}
	}

	/**
	 * @deprecated  one of the other protocols shouls be prefered
	 */
	@Deprecated
	public static void trace(String tag, String message) {
		trace(tag, new LazyTaggedTraceMessage(message));
	}
    
    public static void trace(final String tag, final ValueSupplier<String> message) {
    	// The builder is created at call time but filled only when the background thread evaluates
    	// the supplier. The tag prefix and message text are therefore built only for entries that
    	// pass the level filter.
    	final StringBuffer sb = new StringBuffer();
        enqueue(3,"TRACE", () -> {
            sb.append("[").append(tag).append("] ").append(message.get());
            return sb.toString();
        });
    }
    
    /**
     * @deprecated  one of the other protocols shouls be prefered
     */
    @Deprecated
    public static void info(String tag, String message) {
    	info(tag, new LazyTaggedInfoMessage(message));
    }
    
    public static void info(final String tag, final ValueSupplier<String> message) {
    	final StringBuffer sb = new StringBuffer();
        enqueue(1,"INFO",() -> {
            sb.append("[").append(tag).append("] ").append(message.get());
            return sb.toString();
        });
    }
    
    /**
     * @deprecated  one of the other protocols shouls be prefered
     */
    @Deprecated
    public static void error(String tag, String message) {
    	error(tag, new LazyTaggedErrorMessage(message));
    }
    
    public static void error(String tag, ValueSupplier<String> message) {
    	// Unlike the other tagged variants, this one calls message.get() at once on the caller's
    	// thread. The text is fixed when logged and is built even if errors are being filtered
    	// out.
    	final StringBuffer sb = new StringBuffer().append("[").append(tag).append("] ").append(message.get());
        enqueue(0,"ERROR",() -> {
            return sb.toString();
        });
    }
    
    public static LogContent getLogContent() throws IOException {
    	return writer.getLogContent();
    }

	/**
	 * @deprecated  one of the other protocols shouls be prefered
	 */
	@Deprecated
	public static void error(String message) {
		 error(new LazyErrorMessage(message));
	}
    
    /**
     * @deprecated  one of the other protocols shouls be prefered
     */
    @Deprecated
    public static void info(String tag, String message, Throwable t) {
    	info(tag, new LazyThrowableInfoMessage(message), t);
    }
    
    public static void info(final String tag, final ValueSupplier<String> message, final Throwable t) {
    	final StringBuffer sb = new StringBuffer();
        // Queues two entries: the message with the throwable's toString in parentheses, then its
        // full stack trace. Each enqueue is a separate call, so lines from other threads can land
        // between the two, but the pair keeps its order.
        enqueue(1,"INFO",() -> {
            sb.append("[").append(tag).append("] ").append(message.get()).append("(").append(t.toString()).append(")");
        	return sb.toString();
        });
        enqueue(1,"INFO",() -> {
            return ThrowableUtils.toStackTraceString(t);
        });
    }
    
    /**
     * The supplier is queued as it is, with no tag prefix added.
     */
    public static void error(ValueSupplier<String> message) {
    	enqueue(0,"ERROR",message);
    }
    
    /**
     * @deprecated  one of the other protocols shouls be prefered
     */
    @Deprecated
    public static void error(String tag, String message, Throwable t) {
    	error(tag, new LazyThrowableErrorMessage(message), t);
    }
    
    public static void error(final String tag, final ValueSupplier<String> message, final Throwable t) {
    	final StringBuffer sb = new StringBuffer();
        enqueue(0,"ERROR",() -> {
            sb.append("[").append(tag).append("] ").append(message.get()).append("(").append(t.toString()).append(")");
        	return sb.toString();
        });
        enqueue(0,"ERROR",() -> {
        	return ThrowableUtils.toStackTraceString(t);
        });
    }

    public static void trace(ValueSupplier<String> message) {
    	enqueue(3,"TRACE", message);
    }
    
    /**
     * @deprecated  one of the other protocols shouls be prefered
     */
    @Deprecated
    public static void debug(String tag, String message) {
    	debug(tag, new LazyTaggedDebugMessage(message));
    }
    
    /**
     * @deprecated  one of the other protocols shouls be prefered
     */
    @Deprecated
    public static void debug(String message) {
    	// The text is wrapped and queued directly instead of going through the tagged overload, so
    	// no bracketed tag is added here.
    	enqueue(2, "DEBUG", new LazyTaggedDebugMessage(message));
    }

    /**
     * @deprecated  one of the other protocols shouls be prefered
     */
    @Deprecated
    public static void info(String message) {
    	enqueue(1, "INFO", new LazyTaggedInfoMessage(message));
    }

    public static void debug(final String tag, final ValueSupplier<String> message) {
    	final StringBuffer sb = new StringBuffer();
        enqueue(2, "DEBUG", () -> {
            sb.append("[").append(tag).append("] ").append(message.get());
            return sb.toString();
        });
    }

    public static void debug(String tag, String message, Throwable t) {
    	debug(tag, new LazyTaggedDebugMessage(message), t);
    }

    /**
     * Enqueues the message with the throwable's summary, then its stack trace, as info does.
     */
    public static void debug(final String tag, final ValueSupplier<String> message, final Throwable t) {
    	final StringBuffer sb = new StringBuffer();
        enqueue(2, "DEBUG", () -> {
            sb.append("[").append(tag).append("] ").append(message.get()).append("(").append(t.toString()).append(")");
            return sb.toString();
        });
        enqueue(2, "DEBUG", () -> {
            return ThrowableUtils.toStackTraceString(t);
        });
    }
    
    /**
     * Uses the same comparison as writeEntry. With level 1, error (0) and info (1) are loggable,
     * while debug (2) and trace (3) are not.
     */
    public static boolean isLoggable(int requestedLevel) {
        return requestedLevel <= level;
    }

    /**
     * threadName records the logging thread, because the message is written later on the logger's
     * own thread.
     */
    private static class LogEntry {
        int level;
        String levelName;
        protected ValueSupplier<String> message;
        String threadName;

        LogEntry(int level, String levelName, ValueSupplier<String> message, String threadName) {
            this.level = level;
            this.levelName = levelName;
            this.message = message;
            this.threadName = threadName;
        }
    }

    /**
     * Synchronized because an RxJava subject expects its onNext calls one at a time. Concurrent
     * callers are thus serialized into one ordered stream.
     */
    private static synchronized void enqueue(int level, String levelName, ValueSupplier<String> message) {
        logSubject.onNext(
                new LogEntry(
                        level,
                        levelName,
                        message,
                        Thread.currentThread().getName()
                ));
    }

    private static void writeEntry(int level, String levelName, ValueSupplier<String> message, String threadName) {
        // The check uses the level in force at write time, so a level change also affects entries
        // that are queued but not yet written.
        if (AppLogger.level >= level) {
            try {
                if (writer != null) {
                    writer.write(levelName, "[" + threadName + "] " + message.get());
                } else {
                    Date now = new Date();
                    System.out.print(now.toString());
                    System.out.print(" [" + levelName + "] [" + threadName + "] ");
                    System.out.println(message.get());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * These helpers return their argument unchanged. LazyErrorMessage and LazyTraceMessage pass
	 * their stored text through two of them.
	 */
	static String echo(String message) {
		return message;
	}

	static String echoErrorMessage(String message) {
		return message;
	}

	static String passThrough(String message) {
		return message;
	}

	static String identity(String message) {
		return message;
	}

	static String verbatim(String message) {
		return message;
	}

	static String unchanged(String message) {
		return message;
	}

	static String echoTraceMessage(String message) {
		return message;
	}

	static String asIs(String message) {
		return message;
	}

    private static PublishSubject<LogEntry> createLogSubject() {
        PublishSubject<LogEntry> logSubject = PublishSubject.create();

        // observeOn moves every write onto a newly created single-thread executor, away from the
        // callers' threads.
        logSubject
                .observeOn(io.reactivex.schedulers.Schedulers.from(Executors.newSingleThreadExecutor()))
                .subscribe(entry -> writeEntry(entry.level, entry.levelName, entry.message, entry.threadName), DisposableUtils.LOG_ERROR);

        return logSubject;
    }
}
