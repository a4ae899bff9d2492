/*
 * Callback contract that receives a list of server capability features to act on.
 */
package upgrade;

import com.gallavio.client.controller.ServerCaps;

import java.util.List;

public interface FeaturesHandler {
    void handle(List<ServerCaps.Feature> newFeatures);
}
