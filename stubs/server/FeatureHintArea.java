package server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * The remote feature hint (the app's remote_feature_hint_url): the feature that the server hints
 * at today, of those it holds (Store.featureHints), with the first and last second of its days, in
 * the form that RemoteFeatureHint reads; {} when it hints at none.
 */
final class FeatureHintArea {

    void register(CloudServer server) {
        server.onPublic("/featurehint", null, this::hint);
    }

    private void hint(Call call) throws IOException {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        JsonObject answer = new JsonObject();
        for (Store.FeatureHint hint : call.store.featureHints) {
            if (!today.isBefore(hint.from) && !today.isAfter(hint.to)) {
                JsonObject feature = new JsonObject();
                feature.addProperty("name", hint.name);
                feature.addProperty("startDate", hint.from.atStartOfDay(zone).toInstant().toString());
                feature.addProperty("endDate", hint.to.plusDays(1).atStartOfDay(zone).toInstant().minusSeconds(1).toString());
                answer.add("feature", feature);
                break;
            }
        }
        call.json(200, answer);
    }
}
