/*
 * Maps editor enums to the fixed display strings that end up as analytics property values. Each
 * method is a switch whose default throws IllegalArgumentException, so an enum constant with no
 * case here fails at the moment a caller records it, not when the event is sent. A null argument
 * fails too, since switching on a null enum throws NullPointerException.
 */
package com.altarel.IMP.eventtracker;

import com.altarel.IMP.photoeditor.filters.ColorFilterUtils;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.ThemeUtils;

class EventLabels {
    /**
     * The labels differ from the constant names in places, e.g. SEPIA reports "Timeless" and
     * BLACK_AND_WHITE reports "Vintage". Changing a string here changes the value receivers see.
     */
    static String filterLabel(RealTimesFilter filter) {
        switch (filter) {
            case ORIGINAL:
                return "Original";
            case LIVELY:
                return "Lively";
            case LIVELY_WARM:
                return "Warm";
            case LIVELY_FRESH:
                return "Fresh";
            case INSTANT:
                return "Instant";
            case VIBRANT:
                return "Vibrant";
            case NOSTALGIA:
                return "Nostalgia";
            case POSTER:
                return "Poster";
            case AVANTGARDE:
                return "Avant-garde";
            case NIGHT_FALL:
                return "Nightfall";
            case NOIR:
                return "Noir";
            case SEPIA:
                return "Timeless";
            case BLACK_AND_WHITE:
                return "Vintage";
            case AZURE:
                return "Azure";
            case SURREAL:
                return "Surreal";
            default:
                throw new IllegalArgumentException("Missing filter name");
        }
    }

    /**
     * BAR_SWIPE is reported as "Domino"; a constant without a case throws.
     */
    static String transitionLabel(RealTimesTransition transition) {
        switch (transition) {
            case ALPHA_FADE_IN:
                return "Fade-in";
            case ALPHA_FADE_OUT:
                return "Fade-out";
            case PASS_THROUGH:
                return "Pass-through";
            case CUT:
                return "Cut";
            case BLEND:
                return "Blend";
            case SWIPE:
                return "Swipe";
            case BAR_SWIPE:
                return "Domino";
            case SQUARES:
                return "Squares";
            case FLASH:
                return "Flash";
            case ACTION:
                return "Action";
            default:
                throw new IllegalArgumentException("Missing effect name");
        }
    }

    /**
     * NONE becomes "N/A", the same placeholder the event classes and EventReporter use for an
     * unset or empty value.
     */
    static String colorLabel(ColorFilterUtils.ColorFilterOption color) {
        switch (color) {
            case NONE:
                return "N/A";
            case WHITE:
                return "White";
            case RED:
                return "Red";
            case YELLOW:
                return "Yellow";
            case GREEN:
                return "Green";
            case BLUE:
                return "Blue";
            case PURPLE:
                return "Purple";
            case PINK:
                return "Pink";
            case BLACK_AND_WHITE:
                return "Black&white";
            case BLACK:
                return "Black";
            default:
                throw new IllegalArgumentException("Illegal color option");
        }
    }

    /**
     * The no-audio check runs first, so a theme without audio reports "No audio" whatever its
     * asset type. Otherwise several asset types collapse into two labels, e.g. ASSET_TYPE_VIDEO
     * gives "Personal music" and ASSET_TYPE_BUNDLED_TRACK gives "Featured tracks".
     */
    static String audioSourceLabel(Theme music) {
        if (ThemeUtils.isNoAudio(music.getAudioGpid())) {
            return "No audio";
        }
        switch (music.getAudioAssetType()) {
            case ASSET_TYPE_MUSIC:
            case ASSET_TYPE_LOCAL_TRACK:
            case ASSET_TYPE_VIDEO:
            case ASSET_TYPE_NARRATION:
                return "Personal music";
            case ASSET_TYPE_FEATURED_TRACK:
            case ASSET_TYPE_BUNDLED_TRACK:
                return "Featured tracks";
            default:
                throw new IllegalArgumentException("Illegal audio asset type.");
        }
    }
}
