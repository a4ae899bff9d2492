package app.curation.core;

import app.curation.TransferListener2;

/**
 * The completion handler that a transfer holds (see {@link TransferListener2}).
 */
public interface TransferCompletionListener extends TransferListener2 {
}
