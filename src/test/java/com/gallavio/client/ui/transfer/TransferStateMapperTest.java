/*
 * Runs TransferStateMapper, with its transfer tag fixed to "upload", over TransferStates built
 * around one fixed item and a progress of 512 of 2048, and checks the view-state class and texts
 * it produces. A proxy MessageResolver echoes its arguments instead of looking up strings, so each
 * expected text shows which key and argument the mapper passed.
 */
package com.gallavio.client.ui.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.messages.MessageResolver;
import com.gallavio.transfer.TransferItemInfo;
import com.gallavio.transfer.TransferState;
import com.gallavio.transfer.TransferStatus;
import com.gallavio.transfer.TransferViewState;
import com.gallavio.util.Progress;

import java.lang.reflect.Proxy;

import org.junit.Test;

/** The upload/download banner: each transfer status becomes its view state with the texts of the transfer kind. */
public class TransferStateMapperTest {

    /**
     * A dynamic proxy implements MessageResolver with no real message source: lookupKey(k, tag)
     * gives "k/tag" and getMessageForVariant(k, n) gives "k#n". Any other method throws, so an
     * unexpected call fails the test.
     */
    private static final MessageResolver MESSAGES = (MessageResolver) Proxy.newProxyInstance(
            TransferStateMapperTest.class.getClassLoader(), new Class<?>[] {MessageResolver.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "lookupKey":
                        return args[0] + "/" + args[1];
                    case "getMessageForVariant":
                        return args[0] + "#" + args[1];
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });

    private final TransferStateMapper mapper = new TransferStateMapper(MESSAGES) {
        @Override
        protected String getTransferTag() {
            return "upload";
        }
    };

    private static final TransferItemInfo ITEM = new TransferItemInfo("IMG_1.jpg", 2048L, "image/jpeg", "/thumbs/1");

    /**
     * Every status mapped through this helper must give an ItemState, or the cast fails. The count
     * goes in as the state's last argument and shows up in the details text.
     */
    private TransferViewState.ItemState map(TransferStatus status, Integer count) {
        return (TransferViewState.ItemState) mapper.toViewState(
                new TransferState<>(status, ITEM, new Progress(512, 2048), count));
    }

    @Test
    public void runningCarriesProgressAndThePlainDetails() {
        TransferViewState.Running running = (TransferViewState.Running) map(TransferStatus.Running, 3);
        assertEquals("transferview_title_running/upload", running.getTitle());
        assertNull(running.getSubtitle());
        assertEquals("transferview_details#3", running.getDetails());
        // 512 of 2048 is 25 percent.
        assertEquals(25, running.getProgress().getPercent());
        assertEquals("IMG_1.jpg", running.getFileName());
        assertEquals(Long.valueOf(2048), running.getFileSize());
        assertEquals("/thumbs/1", running.getThumbnailPath());
    }

    @Test
    public void blockedStatesHaveSubtitlesAndNoConnectionDetails() {
        TransferViewState.ItemState needWifi = map(TransferStatus.NeedWifi, 0);
        assertEquals(TransferViewState.NeedWifi.class, needWifi.getClass());
        assertEquals("transferview_subtitle_needwifi/upload", needWifi.getSubtitle());
        // NeedWifi takes the no-connection details key, and the count 0 is still passed as its
        // argument.
        assertEquals("transferview_details_noconnection#0", needWifi.getDetails());

        TransferViewState.ItemState noUpgrade = map(TransferStatus.NeedStorageNoUpgrade, null);
        assertEquals(TransferViewState.NeedStorageNoUpgrade.class, noUpgrade.getClass());
        assertEquals("transferview_title_needstorage/upload", noUpgrade.getTitle());
        assertEquals("transferview_subtitle_needstorage_noupgrade/upload", noUpgrade.getSubtitle());
        // This state carries no details, and its count here is null.
        assertNull(noUpgrade.getDetails());

        assertEquals(TransferViewState.MandatoryEmailNotSet.class, map(TransferStatus.MandatoryEmailNotSet, 1).getClass());
    }

    @Test
    public void idleHasNoItemAndInviteHasNoViewState() {
        assertSame(TransferViewState.Idle.INSTANCE, mapper.toViewState(TransferState.Factory.idle()));
        // Mapping Invite must throw IllegalArgumentException; reaching fail means the mapper
        // returned a view state instead.
        try {
            mapper.toViewState(new TransferState<>(TransferStatus.Invite, null, null, null));
            fail("Invite has no view state");
        } catch (IllegalArgumentException expected) {
        }
    }
}
