package app.tokens;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.mobileconnect.model.ValidateTokens;

/**
 * Copies validated tokens into the configuration in one pass.
 */
public class TokenConfigWriter {

    private final ValidateTokens tokens;

    private TokenConfigWriter(ValidateTokens tokens) {
        this.tokens = tokens;
    }

    public static TokenConfigWriter fromTokens(ValidateTokens tokens) {
        return new TokenConfigWriter(tokens);
    }

    public void writeTo(Configuration configuration) {
        configuration.setAccessToken(tokens.getAccessToken());
        configuration.setRefreshToken(tokens.getRefreshToken());
        // The timestamp is reset to 0 rather than taken from the tokens.
        configuration.setTokenTimestamp(0L);
        configuration.setLastRefreshDate(tokens.getLastrefreshdate());
        configuration.setExpiresIn(tokens.getExpiresIn());
        configuration.setMsisdn(tokens.getMsisdn());
        // Save is scheduled only after every field is set, so all the new values are saved
        // together.
        configuration.scheduleSave();
    }
}
