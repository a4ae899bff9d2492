package com.gallavio.contacts.sync;

import com.gallavio.common.pim.vcard.ParseException;
import com.gallavio.util.AppLogger;

/**
 * This class is not implemented at the current time.
 *
 */
public class GroupParser {

    public void parseGroup(byte[] group) throws ParseException {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("Group", "Parsing group");
        }

        // Always throws, after the optional trace.
        throw new ParseException("Not implemented");
    }
}
