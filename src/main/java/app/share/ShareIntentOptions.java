/*
 * Pairs a required main share intent with a list of alternative option intents; both constructors
 * reject nulls, the one-argument form uses an empty list, and hasOptions is true only when that
 * list has at least one entry.
 */
package app.share;

import android.content.Intent;

import java.util.Collections;
import java.util.List;

public class ShareIntentOptions {

    private final Intent mainIntent;
    private final List<Intent> optionsIntents;

    public ShareIntentOptions(Intent intent) {
        this(intent, Collections.<Intent>emptyList());
    }

    public boolean hasOptions() {
        return !optionsIntents.isEmpty();
    }

    public Intent getMainIntent() {
        return mainIntent;
    }

    public List<Intent> getOptionsIntents() {
        return optionsIntents;
    }

    public ShareIntentOptions(Intent mainIntent, List<Intent> optionsIntents) {
        if (mainIntent == null) {
            throw new IllegalArgumentException("mainIntent cannot be null");
        }
        if (optionsIntents == null) {
            throw new IllegalArgumentException("optionsIntents cannot be null");
        }
        this.mainIntent = mainIntent;
        // The given list is wrapped in a read-only view, so callers of getOptionsIntents get
        // UnsupportedOperationException if they try to add or remove intents.
        this.optionsIntents = Collections.unmodifiableList(optionsIntents);
    }
}
