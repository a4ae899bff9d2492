/*
 * Reads and writes the server-side property that records acceptance of terms and conditions, and
 * mirrors the result in Configuration. Both public entry points do nothing while a credential
 * check is pending; otherwise they run either on the caller's thread or on a new inner thread, and
 * in both cases exceptions are logged, not rethrown. A fetch sets the accepted flag from whether
 * the server returned any entry, stamps the check time only when the answer is non-null, and then
 * schedules a configuration save.
 */
package app.terms2;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.PropertiesHandler;
import com.gallavio.util.AppLogger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

public class TermsAndConditionsHandler {
    private Configuration configuration;
    private final PropertiesHandler syncController;

    TermsAndConditionsHandler(Configuration configuration, PropertiesHandler syncController) {
        this.configuration = configuration;
        this.syncController = syncController;
    }

    /**
     * With runOnThread false, the caller blocks until the server round trip ends; with true, the
     * method returns at once and the result only appears later in configuration.
     */
    void checkAcceptanceStatus(boolean runOnThread) {
        AppLogger.info("TermsAndConditionsHandler", () -> "Checking Terms status. runOnThread: " + runOnThread);
        if (configuration.isCredCheckPending()) {
            AppLogger.debug("TermsAndConditionsHandler", () -> "Credentials are not ready to check server caps");
            return;
        }
        if (runOnThread) {
            new GetAcceptanceThread().start();
        } else {
            try {
                fetchAcceptanceFromServer();
            } catch (Exception e) {
                AppLogger.error("TermsAndConditionsHandler", () -> "Error getAcceptanceStatus", e);
            }
        }
    }

    void saveAcceptanceStatus(boolean runOnThread) {
        AppLogger.info("TermsAndConditionsHandler", () -> "Saving Terms status. runOnThread: " + runOnThread);
        if (configuration.isCredCheckPending()) {
            AppLogger.debug("TermsAndConditionsHandler", () -> "Credentials are not ready, unable to set terms and conditions to accepted");
            return;
        }
        if (runOnThread) {
            new SetAcceptanceThread().start();
        } else {
            try {
                sendAcceptanceToServer();
            } catch (Exception e) {
                AppLogger.error("TermsAndConditionsHandler", () -> "Error setAcceptanceStatus", e);
            }
        }
    }

    private void sendAcceptanceToServer() throws Exception {
        AppLogger.info("TermsAndConditionsHandler", () -> "Going to set T&C server side");
        HashMap<String, String> properties = new HashMap<String, String>();
        // The stored value is the current epoch time in milliseconds as a decimal string;
        // getTimeInMillis does not depend on the zone, so the GMT calendar only fixes which
        // calendar is built.
        String value = String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
        properties.put("accepted-terms-and-conditions", value);
        syncController.setProperties(properties);
    }

    private void fetchAcceptanceFromServer() throws Exception {
        // With no handler the method returns before touching configuration, so neither the flag
        // nor a save is scheduled.
        if (syncController == null) {
            return;
        }
        Vector<String> keyList = new Vector<String>();
        keyList.add("accepted-terms-and-conditions");
        // Only the presence of the key matters, not its value: any non-empty map counts as
        // accepted, and an empty map counts as not accepted.
        HashMap<String, String> results = syncController.getProperties(keyList);
        if (results != null) {
            if (results.size() > 0) {
                AppLogger.info("TermsAndConditionsHandler", () -> "Terms already accepted");
                configuration.setTermsAccepted(true);
            } else {
                AppLogger.info("TermsAndConditionsHandler", () -> "Terms not accepted");
                configuration.setTermsAccepted(false);
            }
            // The check time is stamped only when the server answered, never on a null response.
            configuration.setTermsCheckedAt(System.currentTimeMillis());
        } else {
            // A null response is treated as not accepted, but the check time is left unchanged.
            AppLogger.info("TermsAndConditionsHandler", () -> "Terms not accepted due response is null");
            configuration.setTermsAccepted(false);
        }
        // The save is scheduled on both the null and the non-null path, after the flag has been
        // updated.
        configuration.scheduleSave();
    }

    /**
     * A new thread is created for each call, and nothing here joins or orders concurrent runs.
     */
    private class SetAcceptanceThread extends Thread {
        @Override
        public void run() {
            try {
                sendAcceptanceToServer();
            } catch (Exception e) {
                AppLogger.error("TermsAndConditionsHandler", () -> "Error setAcceptanceStatus", e);
            }
        }
    }

    /**
     * Runs the same fetch as the synchronous path, with its own catch so that failures are only
     * logged.
     */
    private class GetAcceptanceThread extends Thread {
        @Override
        public void run() {
            try {
                fetchAcceptanceFromServer();
            } catch (Exception e) {
                AppLogger.error("TermsAndConditionsHandler", () -> "Error getAcceptanceStatus", e);
            }
        }
    }
}
