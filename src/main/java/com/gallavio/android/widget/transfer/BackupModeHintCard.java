/*
 * Builds a hint card that leads the user to choose a backup mode; nothing is built until subscribe
 * runs. subscribe inflates a transfer-row layout and fills it with the hint's title, subtitle,
 * details and image, hiding progress and showing the overlay. It logs a "shown" event and adds the
 * row as this frame's child. A tap logs an "open" event and navigates to the device backup
 * selection screen. The returned disposable holds only the tap subscription.
 */
package com.gallavio.android.widget.transfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.monitor.Monitor;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.transfer.DisposableSupplier;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;

public class BackupModeHintCard extends FrameLayout implements DisposableSupplier {
    private final ScreenContext screenContext;
    private final Monitor analytics;

    public BackupModeHintCard(Context context, ScreenContext screenContext, Monitor analytics) {
        super(context);
        this.screenContext = screenContext;
        this.analytics = analytics;
    }

    @Override
    public Disposable subscribe() {
        // The layout is inflated with a null parent, so the root's layout_* attributes are not
        // applied, and addView gives the row default frame params.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TransferViewHolder hintViewHolder = new TransferViewHolder(
                screenContext,
                inflater.inflate(R.layout.vwtransfer, null)
        );
        hintViewHolder.setTitle(getContext().getString(R.string.backup_mode_hint_card_title));
        hintViewHolder.setSubtitle(getContext().getString(R.string.backup_mode_hint_card_subtitle));
        hintViewHolder.setDetails(getContext().getString(R.string.backup_mode_hint_card_detail));
        hintViewHolder.setProgressVisible(false);
        hintViewHolder.setOverlayVisible(true);
        hintViewHolder.setErrorImage(R.drawable.backup_mode);
        hintViewHolder.setClickable(true);

        // Each tap emission logs the event before navigating. Disposing the returned bag stops
        // both.
        Disposable cardTap = hintViewHolder.cardClicks()
                .subscribe(unit -> {
                    analytics.logEvent(Event.CARD_BACKUP_MODE_SELECTION_OPEN);
                    Controller.getInstance()
                            .getUiState()
                            .navigateTo(Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID);
                });

        analytics.logEvent(Event.CARD_BACKUP_MODE_SELECTION_SHOW);
        addView(hintViewHolder.getView());

        // Wrapping the single subscription in a CompositeDisposable lets callers dispose the card
        // like any other bag.
        CompositeDisposable disposeBag = new CompositeDisposable();
        disposeBag.add(cardTap);
        return disposeBag;
    }
}
