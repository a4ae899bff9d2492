/*
 * Specializes TransferViewModel for items: ItemInfo identifies the item, TransferItemInfo is its
 * display info and TransferViewState is the view output. It adds no behavior; the constructor
 * forwards every argument unchanged and in order. Inputs are an id provider and a mapper to
 * display info, such as ThumbnailInfoSource. Then come streams of transfer events, pending
 * transfers, network status and constraint, roaming constraint, pause/play control, forced flag,
 * battery and controlled state. A resumer function, a state-to-view mapper, user intents and a
 * requester that carries intents out, such as TransferIntentHandler, complete the list.
 */
package com.gallavio.client.ui.transfer;

import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkStatus;
import com.gallavio.network.RoamingConstraint;
import com.gallavio.transfer.ItemMapper;
import com.gallavio.transfer.ItemRequester;
import com.gallavio.transfer.TransferControlStatus;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.transfer.TransferItemInfo;
import com.gallavio.transfer.TransferPendingInfo;
import com.gallavio.transfer.TransferState;
import com.gallavio.transfer.TransferViewIntent;
import com.gallavio.transfer.TransferViewModel;
import com.gallavio.transfer.TransferViewState;
import com.gallavio.transfer.ValueProvider;

import io.reactivex.Observable;

public class ItemTransferController extends TransferViewModel<ItemInfo, TransferItemInfo, TransferViewState> {

    public ItemTransferController(ValueProvider<ItemInfo> idProvider, ItemMapper<ItemInfo, TransferItemInfo> mapper, Observable<TransferEvent<ItemInfo>> transferEventsSource, Observable<TransferPendingInfo<ItemInfo>> pendingTransfersSource, Observable<NetworkStatus> networkStatusSource, Observable<NetworkConstraint> networkConstraintSource, Observable<RoamingConstraint> roamingConstraintSource, Observable<TransferControlStatus> controlSource, Observable<Boolean> forcedStatusSource, Observable<BatteryLevelControllerI.BatteryStatus> batteryStatusSource, Observable<Boolean> controlledStateSource, kotlin.jvm.functions.Function0<Boolean> controlledResumer, kotlin.jvm.functions.Function1<? super TransferState<? extends TransferItemInfo>, ? extends TransferViewState> stateMapper, Observable<TransferViewIntent> intents, ItemRequester requester) {
        // Order must match the superclass exactly; forcedStatusSource and controlledStateSource
        // are both Observable<Boolean>, so swapping them would still compile.
        super(idProvider, mapper, transferEventsSource, pendingTransfersSource, networkStatusSource, networkConstraintSource, roamingConstraintSource,controlSource,forcedStatusSource,batteryStatusSource, controlledStateSource, controlledResumer, stateMapper,intents, requester);
    }
}
