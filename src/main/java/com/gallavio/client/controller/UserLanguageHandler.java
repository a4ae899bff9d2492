/*
 * Reports the device's default language to the server as the "portal.language" property through a
 * PropertiesHandler, either inline or on a background thread. Each report first runs
 * checkLanguageReported. That method queries the property, sets the configuration's cancel flag to
 * true if a value is present and false otherwise, and schedules a save. The report itself is sent
 * only while the force-server-caps-request flag is false; the cancel flag is not consulted here.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.AppLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class UserLanguageHandler {
    
    private Controller controller;
    private Configuration configuration;
    
    public UserLanguageHandler(Controller controller) {
        this.controller = controller;
        configuration = controller.getConfiguration();
    }
    
    /**
     * Locale.getLanguage gives the language code only, such as "en" with no country part, and it
     * is sent as a one-entry property map.
     */
    private void reportLanguage() throws Exception {
        checkLanguageReported();
        if(!configuration.isForceServerCapsRequest()) {
            PropertiesHandler propertiesHandler = createLanguageReporter();
            HashMap<String,String> properties = new HashMap<>();
            String language = Locale.getDefault().getLanguage();
            if (AppLogger.isLoggable(3)) AppLogger.trace("UserLanguageHandler", "Reporting language " + language);
            properties.put("portal.language", language);
            propertiesHandler.setProperties(properties);
        }
    }


    /**
     * In inline mode exceptions are printed and swallowed. The asynchronous path also skips
     * reporting entirely while a credential check is pending.
     */
    public void saveLanguageStatus(boolean asynch) {
        if (AppLogger.isLoggable(3)) AppLogger.trace("UserLanguageHandler", "Saving Language status");
        if (asynch) {
           new LanguageCheckThread().start();
        } else {
            try {
                reportLanguage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
        

    /**
     * The property is fetched twice, once for the null check and once for the size. A null handler
     * skips the flag update, but the save is still scheduled.
     */
    protected void checkLanguageReported() throws Exception {
        PropertiesHandler propertiesHandler = createLanguageReporter();
        Vector languageProperty = new Vector();
        languageProperty.add("portal.language");
        if (propertiesHandler!=null){
            if(propertiesHandler.getProperties(languageProperty)!=null){
                // An empty result means nothing is stored yet, so the cancel flag is cleared just
                // as it is for a null response.
                if(propertiesHandler.getProperties(languageProperty).size()>0){
                    if (AppLogger.isLoggable(3)) AppLogger.trace("UserLanguageHandler", "Language already reported");
                    configuration.setCancelFlag(true);
                } else {
                    if (AppLogger.isLoggable(3)) AppLogger.trace("UserLanguageHandler", "Language not reported");
                    configuration.setCancelFlag(false);
                }
            } else {
                if (AppLogger.isLoggable(3)) AppLogger.trace("UserLanguageHandler", "Language not accepted due response is null");
                configuration.setCancelFlag(false);
            }
        }
        configuration.scheduleSave();
    }
        
    protected PropertiesHandler createLanguageReporter() {
        return new PropertiesHandler(controller);
    }

    /**
     * The pending-credentials guard exists only here, so a synchronous saveLanguageStatus call
     * reports regardless of credential state.
     */
    private class LanguageCheckThread extends Thread {
         @Override
         public void run() {
            if(configuration.isCredCheckPending()) {
                if (AppLogger.isLoggable(2)) AppLogger.debug("UserLanguageHandler", "Credentials are not ready, unable to set terms and conditions to accepted");
                return;
            }
            try{
                reportLanguage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
