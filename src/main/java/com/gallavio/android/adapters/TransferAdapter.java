/*
 * Adds transfer rows to a composite list: a download frame, an upload frame, both, or a
 * backup-mode hint card. Which rows appear depends on the latest status from a transfer view
 * adapter. The constructor subscribes to that status on the main thread, and each new status is
 * stored and the list redrawn. getItemCount and getItemViewType both derive the rows from that
 * status. Each row view subscribes itself once per holder, and all subscriptions share one
 * composite disposed when the adapter leaves its RecyclerView.
 */
package com.gallavio.android.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.android.activities.browse.CompositeAdapter;
import com.gallavio.android.widget.transfer.BackupModeHintCard;
import com.gallavio.android.widget.transfer.DownloadTransferFrame;
import com.gallavio.android.widget.transfer.TransferComponentFactory;
import com.gallavio.android.widget.transfer.TransferFrame;
import com.gallavio.android.widget.transfer.UploadTransferFrame;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.transfer.DisposableSupplier;
import com.gallavio.client.ui.transfer.adapter.TransferViewAdapterStatus;
import com.gallavio.util.DisposableUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * Transfer adapter
 */

public class TransferAdapter extends CompositeAdapter.TypedAdapter {
    /**
     * Three type names, one per row kind; the numbers must match those returned by getItemViewType
     * and tested in onCreateViewHolder.
     */
    private final Map<String, Integer> viewTypes = new HashMap<>();
    private final ScreenContext controller;
    /**
     * Idle until the first status arrives, so no rows show before then.
     */
    private TransferViewAdapterStatus status = TransferViewAdapterStatus.Idle;
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    public TransferAdapter(final ScreenContext controller) {
        this.controller = controller;
        viewTypes.put("transfer_viewType_download", 11111111);
        viewTypes.put("transfer_viewType_upload", 22222222);
        viewTypes.put("transfer_viewType_backup_invite", 33333333);
        setHasStableIds(true);

        // Statuses arrive on the main thread because setStatus calls notifyDataSetChanged; errors
        // are only logged and keep the last status.
        Disposable observeTransfer = TransferComponentFactory
                .createTransferViewAdapter(controller.getActivity2())
                .observeStatus()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::setStatus, DisposableUtils.LOG_ERROR);
        subscriptions.add(observeTransfer);
    }

    private void setStatus(final TransferViewAdapterStatus newStatus) {
        this.status = newStatus;
        notifyDataSetChanged();
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(viewTypes);
    }

    @Override
    public int getItemCount() {
        // For example, UploadAndDownload gives two rows, a single transfer or the backup hint
        // gives one, and Idle gives none.
        switch (this.status) {
            case Upload:
            case BackupMode:
            case Download: {
                return 1;
            }
            case UploadAndDownload: {
                return 2;
            }
            case Idle:
            default: {
                return 0;
            }
        }
    }

    @Override
    public int getItemViewType(final int position) {
        switch (this.status) {
            case Download:
                return 11111111;
            case Upload:
                return 22222222;
            case UploadAndDownload:
                // With both transfers active, position 0 is the upload row and position 1 is the
                // download row.
                return position == 0 ? 22222222 : 11111111;
            case BackupMode:
                return 33333333;
            case Idle:
            default: {
                return cachedPosition;
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        TransferViewHolder transferViewHolder = (TransferViewHolder) holder;

        // A holder that is already bound is skipped, so a recycled frame doesn't subscribe twice.
        if (transferViewHolder.isBound()) {
            return;
        }

        try {
            DisposableSupplier uploadTransferView = (DisposableSupplier) transferViewHolder.itemView;
            // The row view starts its own updates; a null result means there is nothing to dispose
            // later.
            Disposable binds = uploadTransferView.subscribe();

            if (binds != null) {
                this.subscriptions.add(binds);
            }
        } finally {
            // Marked bound even if subscribing throws, so a failing view is not tried again.
            transferViewHolder.setBound(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Each view type maps to one view class; the backup hint card also receives the analytics
        // monitor.
        if (viewType == 11111111) {
            return new TransferViewHolder(new DownloadTransferFrame(parent.getContext(),
                    this.controller));
        } else if (viewType == 22222222) {
            UploadTransferFrame newView = new UploadTransferFrame(parent.getContext(), this.controller);
            return new TransferViewHolder(newView);
        } else if (viewType == 33333333) {
            return new TransferViewHolder(new BackupModeHintCard(parent.getContext(), controller,
                    AnalyticsRegistry.monitor));
        }

        return null;
    }

    public static class TransferViewHolder extends RecyclerView.ViewHolder {
        boolean bound = false;

        /**
         * Two constructors let the holder wrap either a transfer frame or the backup hint card.
         */
        public TransferViewHolder(final TransferFrame transferFrame) {
            super(transferFrame);
        }

        public TransferViewHolder(final BackupModeHintCard backupModeHint) {
            super(backupModeHint);
        }

        public void setBound(boolean bound) {
            this.bound = bound;
        }

        public boolean isBound() {
            return bound;
        }

    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (!subscriptions.isDisposed()) {
            subscriptions.dispose();
        }
    }
}
