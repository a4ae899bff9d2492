/*
 * Source of a token string, returned on each call.
 */
package app.tokens;

public interface TokenSource {
    String getToken();
}
