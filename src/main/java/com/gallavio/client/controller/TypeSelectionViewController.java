/*
 * Builds the search suggestions for a sync source as menu actions: favorites, shared, video and
 * one action per extension filter. Each action opens the filtered source view with a bundle that
 * holds the source id and one filter key. Which built-in suggestions appear depends on the source
 * id, and subclasses supply the icon for each type.
 */
package com.gallavio.client.controller;

import app.messages.MessageResolver;
import com.gallavio.client.source.BaseSyncSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public abstract class TypeSelectionViewController {

    /**
     * Types of the suggestions.
     */
    public enum Type {
        VIDEO("video"),
        FAVORITE("favorite"),
        SHARED("shared");

        /**
         * Passed as the variant to lookupKey, which gives the localized label for the suggestion.
         */
        final String string;
        Type(String name) {
            string = name;
        }
    }

    /**
     * Should be implemented to gets the resource id corresponding to an icon
     */
    protected abstract int getTypeIcon(Type type);



    /////////////
    /// Suggestions builders
    /////////////

    private MenuAction buildFavoritesSuggestion(BaseSyncSource source) {
        MessageResolver strings = Controller.getInstance().getCoreServices();
        // Clicking opens the filtered view with the _favorite flag set for this source.
        MenuAction action = new MenuAction(strings.lookupKey("search_suggestion_type", Type.FAVORITE.string), getTypeIcon(Type.FAVORITE));
        action.setAction(() -> {
            HashMap<String, Object> bundle = new HashMap<>();
            bundle.put("_sourceId", source.getId());
            bundle.put("_favorite", true);
            Controller.getInstance().getUiState().showScreen(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, bundle);
        });
        return action;
    }

    private MenuAction buildSharedSuggestion(BaseSyncSource source) {
        MessageResolver strings = Controller.getInstance().getCoreServices();
        // Same pattern as the favorites suggestion, but with the _shared flag.
        MenuAction action = new MenuAction(strings.lookupKey("search_suggestion_type", Type.SHARED.string), getTypeIcon(Type.SHARED));
        action.setAction(() -> {
            HashMap<String, Object> bundle = new HashMap<>();
            bundle.put("_sourceId", source.getId());
            bundle.put("_shared", true);
            Controller.getInstance().getUiState().showScreen(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, bundle);
        });
        return action;
    }

    private Collection<MenuAction> buildExtensionSuggestions(BaseSyncSource source) {
        List<MenuAction> actions = new ArrayList<>();
        // One action per extension filter; each lambda captures its own filter object and puts it
        // under _extensions.
        for (ExtensionsFilter filter : source.getExtensionsFilters()) {
            MenuAction action = new MenuAction(filter.getVisibleName(), filter.getIconId());
            action.setAction(() -> {
                HashMap<String, Object> bundle = new HashMap<>();
                bundle.put("_sourceId", source.getId());
                bundle.put("_extensions", filter);
                Controller.getInstance().getUiState().showScreen(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, bundle);
            });
            actions.add(action);
        }
        return actions;
    }

    private MenuAction buildVideoSuggestion(BaseSyncSource source) {
        MessageResolver strings = Controller.getInstance().getCoreServices();
        // Filters the view by putting the media type "video" under _mediaType.
        MenuAction action = new MenuAction(strings.lookupKey("search_suggestion_type", Type.VIDEO.string), getTypeIcon(Type.VIDEO));
        action.setAction(() -> {
            HashMap<String, Object> bundle = new HashMap<>();
            bundle.put("_sourceId", source.getId());
            bundle.put("_mediaType", "video");
            Controller.getInstance().getUiState().showScreen(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, bundle);
        });
        return action;
    }

    public List<MenuAction> getSuggestions(BaseSyncSource source) {
        List<MenuAction> selections = new ArrayList<>();
        // A null source gives an empty list instead of an error.
        if (source == null) {
            return selections;
        }

        selections.add(buildFavoritesSuggestion(source));
        // The shared suggestion is left out for source id 512, and the video suggestion is added
        // only for source id 2048. For example, source 2048 with two extension filters yields
        // favorites, shared, video and the two filter actions, five in all, while source 512 with
        // no filters yields only favorites.
        if (source.getId() != 512) {
            selections.add(buildSharedSuggestion(source));
        }

        if (source.getId() == 2048) {
            selections.add(buildVideoSuggestion(source));
        }

        // Extension suggestions come last, in the order the source returns its filters.
        selections.addAll(buildExtensionSuggestions(source));
        return selections;
    }
}
