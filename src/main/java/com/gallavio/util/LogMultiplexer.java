package com.gallavio.util;

import java.io.IOException;
import java.util.Vector;

/**
 * This class let to send the log data to many targets
 */
public class LogMultiplexer implements LogWriter{

    /**
     * Live list of targets; getTargets hands out this same Vector, so changes through it alter who
     * receives output.
     */
    private Vector<LogWriter> listeners = new Vector<LogWriter>();

    /**
     * add a target
     * @param lw the target to add
     */
    public void addTarget(LogWriter lw){
        listeners.add(lw);
    }
    /**
     * removeTarget
     * @param lw the target to remove
     * @return true if was removed
     */
    public boolean removeTarget(LogWriter lw){
       return listeners.remove(lw);
    }
    /**
     * get all target
     * @return the registered targets
     */
    public Vector<LogWriter> getTargets(){
        return listeners;
    }

    /**
     * This method sets the logging level.
     *
     * @param level the logging level
     */
    @Override
    public void setLevel(int level) {
        // Forwarded to every target, so they all share one level afterwards.
        for (LogWriter lw: listeners){
            lw.setLevel(level);
        }
    }

    /**
     * This method is called to reset the log content
     */
    @Override
    public void reset() {
        for (LogWriter lw: listeners){
            lw.reset();
        }
    }

    /**
     * Writes the message to every target.
     * @param priority the message priority
     * @param msg the message
     */
    @Override
    public void write(String priority, String msg) throws IOException {
        // Targets are called in order; an IOException from one stops delivery to the targets after
        // it.
        for (LogWriter lw: listeners){
            lw.write(priority, msg);
        }
    }

    /**
     * This method returns the log content of the first target that can
     * provide it.
     *
     * @return the log content
     * @throws IOException if no target can provide the log content
     */
    @Override
    public LogContent getLogContent() throws IOException {

        // Stays null when there are no targets or every target throws, which leads to the
        // IOException below.
        LogContent ret = null;

        for (LogWriter lw: listeners){
            try {
                ret = lw.getLogContent();
                // Stops at the first target that returns without throwing, even if it returned
                // null.
                break;
            } catch (IOException e) {
                // Get the log from the next listener
            }
        }
        if (ret == null)
            throw new IOException("Cannot get log content");
        else
            return ret;
    }

}
