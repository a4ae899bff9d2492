/*
 * Collects label changes into per-label batches and turns them into notifications when a change
 * round ends. onLabelSet and onLabelRemoved only record values in the pending map, keyed by label
 * guid; onChanged then walks that map, asks the NotificationController for an items notification
 * and a users notification per label as needed, and empties the map. Nothing is shown until
 * onChanged runs.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LabelBatchController implements LabelListener  {

    /**
     * Keyed by label guid; a PendingLabel is created the first time a guid is seen and lives until
     * the next onChanged.
     */
    private Map<String, PendingLabel> pending;

    private NotificationController target;

    public LabelBatchController(NotificationController target) {
        pending = new HashMap<>();
        this.target = target;
    }

    @Override
    public void onLabelSet(Label label, String value) {
        if (!pending.containsKey(label.getGuid())) {
            pending.put(label.getGuid(), new PendingLabel(label));
        }
        pending.get(label.getGuid()).addMultiValue(value);
    }

    @Override
    public void onLabelRemoved(Label label, String userId) {
        if (!pending.containsKey(label.getGuid())) {
            pending.put(label.getGuid(), new PendingLabel(label));
        }
        pending.get(label.getGuid()).addSingleValue(userId);
    }

    @Override
    public void onChanged() {
        // Only the first notification of the round gets true: a label with both added items and
        // users gets true for its items notification and false for its users one. Which label
        // comes first follows HashMap iteration order.
        boolean first = true;
        for (String guid : pending.keySet()) {
            PendingLabel pl = pending.get(guid);
            Label l = pl.getLabel();
            if (!pl.getMultiValues().isEmpty()) {
                // there are added items
                String uri = pl.getMultiValues().get(0);
                target.showNewItemsNotificationWithThumbnail(l, uri, first);
                first = false;
            }
            if(!pl.getSingleValues().isEmpty()){
                target.showNewUsersNotification(l, pl.getSingleValues(), first);
                first = false;
            }
        }
        pending.clear();
    }

    public static LabelListener create() {
        return new LabelBatchController(new NotificationController(Controller.getInstance()));
    }

    /**
     * Store pending label/item updates
     */
    public class PendingLabel {

        private Label label;

        private List<String> singleValues;

        private List<String> multiValues;

        PendingLabel(Label label) {
            this.label = label;
            singleValues = new ArrayList<String>();
            multiValues = new ArrayList<String>();
        }

        /**
         * Duplicates are ignored and first-arrival order is kept, so values x, y, x give [x, y].
         */
        void addMultiValue(String value) {
            if (!multiValues.contains(value)) {
                multiValues.add(value);
            }
        }

        void addSingleValue(String value) {
            if (!singleValues.contains(value)) {
                singleValues.add(value);
            }
        }

        public List<String> getSingleValues() {
            return singleValues;
        }

        public Label getLabel() {
            return label;
        }

        public List<String> getMultiValues() {
            return multiValues;
        }
    }
}
