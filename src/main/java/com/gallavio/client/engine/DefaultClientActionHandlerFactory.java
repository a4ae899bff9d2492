/*
 * Maps each parsed client action to a fresh handler instance on every call, so no handler object
 * is shared between dispatches.
 */
package com.gallavio.client.engine;

/**
 * Implementation of ClientActionHandlerFactory which instantiate the default
 * handlers for the basic set of supported client actions.
 */
public class DefaultClientActionHandlerFactory implements
        ClientActionDispatcher.ClientActionHandlerFactory {

    @Override
    public ClientActionDispatcher.ClientActionHandler createHandler(ClientAction event) {
        // Each case returns a new handler of the named class; any action without its own case
        // falls to UnsupportedCommandAction, which sets the unsupported command flag in the global
        // properties.
        switch (event) {
            case FAMILY_INVITE:
                return new FamilyInviteTokenProperty();
            case GOTO_SCREEN:
                return new GotoScreenProperty();
            case JOIN_LABEL:
                return new JoinLabelAction();
            case EMAIL_VALIDATION:
                return new EmailValidationTokenProperty();
            case PROMOTION:
                return new PromotionAction();
            default:
                return new UnsupportedCommandAction();
        }
    }
}
