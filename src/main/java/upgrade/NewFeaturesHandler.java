/*
 * Reacts to a list of server features by logging each one and then running all easy upgraders
 * once. An empty list does nothing, and any exception is logged rather than thrown to the caller.
 */
package upgrade;

import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.upgrade.easy.EasyUpgradersController;
import com.gallavio.util.AppLogger;

import java.util.List;

public class NewFeaturesHandler implements FeaturesHandler {

    /**
     * Instances come from create or from subclasses.
     */
    protected NewFeaturesHandler() {
    }

    public static FeaturesHandler create() {
        return new NewFeaturesHandler();
    }

    @Override
    public void handle(List<ServerCaps.Feature> newFeatures) {
        try {
            if (newFeatures.isEmpty()) {
                return;
            }

            for (ServerCaps.Feature feature : newFeatures) {
                AppLogger.info("NewFeaturesHandler", () -> "New feature: " + feature.toString());
            }


            runUpgraders();

        } catch (Exception e) {
            AppLogger.error("NewFeaturesHandler", () -> "Error handling new features", e);
        }
    }

    /**
     * Protected, so a subclass can replace what runs after the features are logged.
     */
    protected void runUpgraders() {
        EasyUpgradersController.upgradeAll();
    }



}
