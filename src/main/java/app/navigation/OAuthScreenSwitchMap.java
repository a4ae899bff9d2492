/*
 * Holds three lookup tables indexed by the ordinal of Customization.OAuthLoginScreenType, each
 * with one slot per constant. The static block fills them identically: the MOBILECONNECT slot
 * holds 1 and every other slot keeps Java's default 0, so a lookup yields 1 only for
 * MOBILECONNECT. The first table is created in its declaration, the other two inside the static
 * block.
 */
package app.navigation;

import com.gallavio.client.customization.Customization;

/**
 * Switch maps over the ordinals of {@link Customization.OAuthLoginScreenType}.
 */
public final class OAuthScreenSwitchMap {
    public static final int[] $SwitchMap$com$gallavio$client$customization$Customization$OAuthLoginScreenType = new int[Customization.OAuthLoginScreenType.values().length];
    public static final int[] $SwitchMap$com$gallavio$client$customization$Customization$OAuthLoginScreenType$;
    public static final int[] $SwitchMap$com$gallavio$client$customization$Customization$OAuthLoginScreenType$$;

    static {
        $SwitchMap$com$gallavio$client$customization$Customization$OAuthLoginScreenType[Customization.OAuthLoginScreenType.MOBILECONNECT.ordinal()] = 1;
        $SwitchMap$com$gallavio$client$customization$Customization$OAuthLoginScreenType$ = new int[Customization.OAuthLoginScreenType.values().length];
        $SwitchMap$com$gallavio$client$customization$Customization$OAuthLoginScreenType$[Customization.OAuthLoginScreenType.MOBILECONNECT.ordinal()] = 1;
        $SwitchMap$com$gallavio$client$customization$Customization$OAuthLoginScreenType$$ = new int[Customization.OAuthLoginScreenType.values().length];
        $SwitchMap$com$gallavio$client$customization$Customization$OAuthLoginScreenType$$[Customization.OAuthLoginScreenType.MOBILECONNECT.ordinal()] = 1;
    }
}
