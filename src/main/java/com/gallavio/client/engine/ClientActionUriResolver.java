/*
 * Maps a URI's path to a ClientAction by exact string match, falling back to UNSUPPORTED for any
 * other path.
 */
package com.gallavio.client.engine;

import java.net.URI;

public class ClientActionUriResolver implements ClientActionDispatcher.ClientActionParser {

    @Override
    public ClientAction parse(URI uri) {
        ClientAction result = ClientAction.UNSUPPORTED;
        String path = uri.getPath();
        // Matching is exact, trailing slash included: "/client-action/screen/" gives GOTO_SCREEN
        // but "/client-action/screen" stays UNSUPPORTED. Query strings play no part because only
        // the path is read.
        switch (path) {
            case "/client-action/family/invite/":
                result = ClientAction.FAMILY_INVITE;
                break;

            case "/client-action/screen/":
                result = ClientAction.GOTO_SCREEN;
                break;

            case "/client-action/label/join/":
                result = ClientAction.JOIN_LABEL;
                break;

            case "/client-action/validate/email":
                result = ClientAction.EMAIL_VALIDATION;
                break;

            case "/client-action/promotion/open":
                result = ClientAction.PROMOTION;
                break;
        }

        return result;
    }
}
