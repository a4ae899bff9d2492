/*
 * Works out a single connectivity state for the UI by combining the device network status stream
 * with the roaming constraint stream. When the result is CONNECTED or ROAMING, that state is
 * emitted right away and then replaced by SERVER_NOT_REACHABLE if a reachability check against the
 * configured sync URL fails. switchMap cancels a pending check when a newer combination arrives.
 * distinctUntilChanged then drops repeats, such as CONNECTED followed by a successful check that
 * yields CONNECTED again.
 */
package com.gallavio.client.ui.connectivity

import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.Controller
import com.gallavio.network.NetworkStatus
import com.gallavio.network.NetworkStatusObserver
import com.gallavio.network.RoamingConstraint
import com.gallavio.network.ServerReachabilityChecker

import app.network.constraint.RoamingConstraintProvider as RoamingConstraintObserver

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

class ConnectivityViewModel (
    private val networkStatus: Observable<NetworkStatus>,
    private val roamingConstraint: Observable<RoamingConstraint>,
    private val configuration: Configuration,
    private val reachability: ServerReachabilityChecker,
) {

    /**
     * The no-argument constructor takes its streams, configuration and checker from process-wide
     * singletons. The primary constructor lets these be passed in directly.
     */
    constructor() : this(
        networkStatus = NetworkStatusObserver.getInstance().statusStream,
        roamingConstraint = RoamingConstraintObserver.getInstance().observeConstraints(),
        configuration = Controller.getInstance().configuration,
        reachability = ServerReachabilityChecker()
    )

        //--------------------------------------------------------------- Private Functions

    private fun isServerReachable(): Single<Boolean> {
        return reachability.checkReachable(configuration.syncUrl)
    }

    /**
     * Keeps the given state when the server answers. Otherwise it replaces the state with
     * SERVER_NOT_REACHABLE, whatever state was passed in.
     */
    private fun reachableState(state: ConnectivityViewState): Single<ConnectivityViewState> =
        isServerReachable().map { isReachable ->
            if (isReachable) state else ConnectivityViewState.SERVER_NOT_REACHABLE
        }

    //--------------------------------------------------------------- Public Functions

    fun observeConnectivity(): Observable<ConnectivityViewState> {
        // combineLatest emits nothing until both streams have produced a value. After that it
        // recomputes the state whenever either stream emits.
        return Observable.combineLatest(
            networkStatus,
            roamingConstraint,
            BiFunction<NetworkStatus, RoamingConstraint, ConnectivityViewState> { status, constraint ->
                computeState(status, constraint)
            }
        )
            .switchMap { state -> emitState(state) }
            .distinctUntilChanged()
    }

    private fun computeState(
        status: NetworkStatus,
        constraint: RoamingConstraint
    ): ConnectivityViewState = when {
        // The roaming cases are tested before DISCONNECTED. Any combination not matched here,
        // including roaming with a constraint other than ON or OFF, is shown as CONNECTED.
        status == NetworkStatus.CONNECTED_ROAMING && constraint == RoamingConstraint.OFF ->
            ConnectivityViewState.ROAMING_BLOCKED

        status == NetworkStatus.CONNECTED_ROAMING && constraint == RoamingConstraint.ON ->
            ConnectivityViewState.ROAMING

        status == NetworkStatus.DISCONNECTED ->
            ConnectivityViewState.DISCONNECTED

        else ->
            ConnectivityViewState.CONNECTED
    }

    /**
     * CONNECTED and ROAMING produce two emissions: the state itself, then the result of the
     * reachability check. For example, CONNECTED with an unreachable server gives CONNECTED and
     * then SERVER_NOT_REACHABLE. Because of observeOn, the first value is delivered on an io
     * thread, and the check is only subscribed after that value completes. All other states are
     * emitted once, with no check.
     */
    private fun emitState(state: ConnectivityViewState) = when (state) {
        ConnectivityViewState.CONNECTED,
        ConnectivityViewState.ROAMING,
        -> Observable.just(state)
            .observeOn(Schedulers.io())
            .concatWith(
                reachableState(state)
            )
        else ->
            Observable.just(state)
    }
}
