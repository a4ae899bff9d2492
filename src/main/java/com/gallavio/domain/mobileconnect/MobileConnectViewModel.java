/*
 * Drives an authentication exchange as a stream: the screen dispatches Loaded and LoadedWithError
 * actions into a relay, and observers receive MobileConnectState values. A Loaded URL starting
 * with the redirect URL is parsed for code and state, which go to the validator; success writes
 * the tokens into the configuration and emits Validated, a server error emits SapiError. The
 * stream is built once, starts with Open, and replays its latest state to each new observer.
 */
package com.gallavio.domain.mobileconnect;

import androidx.lifecycle.ViewModel;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.mobileconnect.model.ValidateTokens;
import com.gallavio.mobileconnect.sapi.MobileConnectValidator;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;
import com.jakewharton.rxrelay2.PublishRelay;

import app.tokens.TokenConfigWriter;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MobileConnectViewModel extends ViewModel {

    private MobileConnectParams params;
    private MobileConnectValidator api;
    private final Configuration configuration;

    /**
     * Relay that every dispatched action stream feeds; it only forwards values, so the states
     * pipeline never sees a completion.
     */
    private PublishRelay<MobileConnectAction> actions;

    private Observable<? extends MobileConnectState> states;

    @SuppressWarnings("Convert2Lambda")
    private ObservableTransformer<MobileConnectState, MobileConnectState> stateFilter = new ObservableTransformer<MobileConnectState, MobileConnectState>() {
        @Override
        public Observable<MobileConnectState> apply(Observable<MobileConnectState> actionStates) {
            // Lets the first state equal to the initial Open through and drops later equal ones,
            // while every other state passes unchanged.
            return actionStates.publish(shared -> Observable.merge(
                    shared
                            .filter(state -> state.equals(MobileConnectState.open(params.getState())))
                            .take(1),
                    shared
                            .filter(state -> !state.equals(MobileConnectState.open(params.getState())))
            ));
        }
    };

    /**
     * Splits actions by type: Loaded goes through authentication, LoadedWithError becomes
     * NetworkError, and both results merge in arrival order.
     */
    private final ObservableTransformer<MobileConnectAction, MobileConnectState> actionToState = actionStream -> actionStream.publish(shared -> {
        List<Observable<MobileConnectState>> obs = new ArrayList<>();
        obs.add(shared.ofType(MobileConnectAction.Loaded.class).compose(this.authTransformer));
        obs.add(shared.ofType(MobileConnectAction.LoadedWithError.class).compose(this.errorTransformer));
        return Observable.merge(obs);
    });

    /**
     * Non-redirect URLs give empty Maybes and are skipped; concatMap validates one code at a time,
     * in order, emitting Loading first. Any error, whether thrown by extractAuthResult or from the
     * request, becomes one ErrorState and ends this branch, so later Loaded actions are not
     * processed.
     */
    private ObservableTransformer<MobileConnectAction.Loaded, MobileConnectState> authTransformer = loadedStream ->
            loadedStream.flatMapMaybe(this::extractAuthResult)
                    .concatMap(ac ->
                            api.validate(ac.getCode(), ac.getState()).toObservable()
                                    .map(this::mapValidation)
                                    .startWith(MobileConnectState.loading())
                    )
                    .onErrorReturn(MobileConnectState::error);

    private ObservableTransformer<MobileConnectAction.LoadedWithError, MobileConnectState> errorTransformer = errorStream ->
            errorStream.map(loadedWithErrorAction -> MobileConnectState.networkError(loadedWithErrorAction.getUrl()));

    public MobileConnectViewModel(MobileConnectParams params,
                                  MobileConnectValidator api,
                                  Configuration configuration) {
        this.actions = PublishRelay.create();
        this.params = params;
        this.api = api;
        this.configuration = configuration;
        // Open is prepended before stateFilter so the filter sees it first; replay(1) keeps the
        // latest state, and autoConnect(0) connects at once, so actions dispatched before anyone
        // observes are still processed.
        this.states = actions
                .compose(actionToState)
                .startWith(MobileConnectState.open(params.getState()))
                .compose(stateFilter)
                .replay(1)
                .autoConnect(0);
    }

    public Observable<? extends MobileConnectState> observeStates() {
        return states;
    }

    public void dispatch(Observable<MobileConnectAction> actionStream) {
        // Each action is moved to the io scheduler before entering the relay, so processing starts
        // off the caller's thread.
        actionStream.observeOn(Schedulers.io()).subscribe(actions);
    }

    /**
     * Always throws: CancelledByUser when the first error is access_denied and the first
     * error_description is "user cancelled", otherwise GenericError with the first
     * error_description, or an empty message if there is none.
     */
    private void throwAuthError(String url) throws CancelledByUser, GenericError {
        Map<String, Vector<String>> args = StringUtils.parseQueryParams(url);
        boolean userCanceled;
        String msg = "";
        try {
            Vector<String> errorVector = args.get("error");
            Vector<String> errorDescriptionVector = args.get("error_description");

            if (errorVector != null
                    && errorVector.get(0).equals("access_denied")
                    && errorDescriptionVector != null
                    && errorDescriptionVector.get(0).equals("user cancelled")) {
                userCanceled = true;
            } else {
                userCanceled = false;
            }

            msg = errorDescriptionVector != null
                    ? errorDescriptionVector.get(0)
                    : "";
        } catch (Throwable t) {
            // An unexpected shape, such as an empty Vector, falls back to GenericError with
            // whatever message was set so far.
            userCanceled = false;
        }
        if (userCanceled) {
            throw new CancelledByUser();
        } else {
            throw new GenericError(msg);
        }
    }

    abstract static class AuthResult {

        /**
         * Sole factory; CodeAndState rejects a null code or state.
         */
        static AuthResult create(String code, String state) {
            return new CodeAndState(code, state);
        }

        abstract String getCode();

        abstract String getState();
    }


    /**
     * An error wrapper becomes SapiError with its code; otherwise the tokens are written to the
     * configuration before Validated is returned, so observers reacting to Validated find them
     * stored.
     */
    private MobileConnectState mapValidation(BaseApiWrapper<ValidateTokens> wrapper) {
        if (wrapper.getError() != null) {
            String errorCode = wrapper.getError().getCode();
            AppLogger.error(MobileConnectViewModel.class.getSimpleName(), "error during social_credential validation " + errorCode);
            return MobileConnectState.sapiError(errorCode);
        }
        TokenConfigWriter.fromTokens(wrapper.getData()).writeTo(configuration);

        return MobileConnectState.validated(wrapper.getData());
    }

    private Maybe<AuthResult> extractAuthResult(MobileConnectAction.Loaded action) throws CancelledByUser, GenericError {
        String url = action.getUrl();
        Map<String, Vector<String>> args = StringUtils.parseQueryParams(url);

        // For a URL with the redirect prefix, the first code and first state values become the
        // AuthResult; if either is missing, throwAuthError fails the stream.
        if (url.startsWith(params.getRedirectUrl())) {
            if (args.get("code") != null && args.get("state") != null) {
                AuthResult authResult = AuthResult.create(args.get("code").firstElement(), args.get("state").firstElement());
                return Maybe.just(authResult);
            } else {
                throwAuthError(url);

                //never executed
                return null;
            }
        } else {
            // Any other URL yields nothing and so produces no state.
            return Maybe.empty();
        }
    }


    public static class CancelledByUser extends Exception {

    }

    public static class GenericError extends Exception {

        public GenericError(String msg) {
            super(msg);
        }
    }
}
