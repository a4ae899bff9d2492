/*
 * Copies validated OAuth2 token fields into a Configuration and then requests a save. An instance
 * is made through fromTokens, and writeTo may run against any configuration.
 */
package app.tokens;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.mobileconnect.model.ValidateTokens;

public class TokenConfigWriter {

    private final ValidateTokens tokens;

    private TokenConfigWriter(ValidateTokens tokens) {
        this.tokens = tokens;
    }

    public static TokenConfigWriter fromTokens(ValidateTokens tokens) {
        return new TokenConfigWriter(tokens);
    }

    public void writeTo(Configuration configuration) {
        configuration.setOauth2AccessToken(tokens.getAccessToken());
        configuration.setOauth2RefreshToken(tokens.getRefreshToken());
        // The expiration date is set to 0 on every write, not taken from the tokens; expiresIn and
        // the last refresh date are copied.
        configuration.setOauth2ExpirationDate(0L);
        configuration.setOauth2LastRefreshDate(tokens.getLastrefreshdate());
        configuration.setOauth2ExpiresIn(tokens.getExpiresIn());
        configuration.setOauth2Msisdn(tokens.getMsisdn());
        // The save is requested only after all six fields have been set.
        configuration.scheduleSave();
    }
}
