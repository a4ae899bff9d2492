/*
 * Builds and holds the single contacts sync source, wiring a vCard source config, a contact store
 * and a change tracker together. initialize must run first: it asks createSource for a source, and
 * every other public method does nothing or returns false until that source exists. The config is
 * assembled with built-in defaults and then overlaid with bytes that saveConfig stored under the
 * same preference key. prepareAddressBook may switch the shared sync context into another
 * address-book mode before the store is created.
 */
package com.gallavio.contacts.sync;

import com.gallavio.sync.SyncSource;
import com.gallavio.sync.SourceConfig;
import android.content.Context;
import android.os.Build;

import com.gallavio.contacts.syncml.spds.ContactSourceConfig;
import com.gallavio.contacts.syncml.spds.SyncSourceStats;
import com.gallavio.util.AppLogger;

import app.contacts.ContactsSyncUtils;
import app.sync.props.ContentRef;
import app.sync.props.FieldConstants;
import app.sync.props.FieldSelector;
import com.gallavio.sync.ItemList;
import app.sync.props.SyncHeader;
import app.sync.props.SyncMessage;

import com.gallavio.contacts.storage.ContactStorage;
import app.core.services.AppServices;
import client.core.services.SyncSourceContext;
import client.core.services.SyncSourceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class ContactSourcePlugin {
    private static final ContactSourcePlugin INSTANCE = new ContactSourcePlugin();
    /**
     * Stays null until initialize succeeds, and becomes null again if a later initialize is
     * refused permission.
     */
    private SyncSource activeSource;

    /**
     * Returns null without building anything when permission is missing. Note that createConfig
     * runs prepareAddressBook itself, so its mode checks run once there and again on the next
     * line.
     */
    private SyncSource createSource(Context context) {
        if (!AppServices.getInstance().getPermissionChecker().isGranted(context)) {
            return null;
        }
        SourceConfig sourceConfig = createConfig(context);
        ContactStore contactStore = prepareAddressBook(context);
        SyncSourceInfo sourceInfo = AppServices.getInstance().getSyncSourceInfo();
        SyncSourceContext sourceContext = AppServices.getInstance().getSyncSourceContext();
        // The provider-backed tracker is used only when both the source info and the source
        // context are enabled; otherwise dirty flags in the raw contacts table drive change
        // detection.
        ChangeTracker changeTracker = (sourceInfo.isEnabled() && sourceContext.isEnabled())
                                      ? new ProviderChangeTracker(new ContactStorage(context, sourceInfo.getStorageKey(), sourceConfig.getName()), context, contactStore)
                                      : new DirtyChangesTracker(context, contactStore);
        return new ContactSourceImpl(sourceConfig, changeTracker, contactStore);
    }

    public static final synchronized ContactSourcePlugin getInstance() {
        return INSTANCE;
    }

    private static boolean isNotXiaomiDevice() {
        return !Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
    }

    /**
     * Returns whether a source was created, so false means permission was denied.
     */
    public boolean initialize( Context context) {
        activeSource = createSource(context);
        return this.activeSource != null;
    }

    public boolean hasLocalContacts() {
        SyncSource syncSource = getActiveSource();
        if (syncSource == null) {
            return false;
        }
        // The cast assumes the active source was built by createSource. The result is true only
        // when the stats object is a SyncSourceStats whose count is at least 1.
        SourceStats sourceStats = ((ContactSourceImpl) syncSource).getStats();
        return sourceStats instanceof SyncSourceStats && ((SyncSourceStats) sourceStats).getCount() > 0L;
    }

    public void flushSource() {
        SyncSource syncSource = getActiveSource();
        if (syncSource == null) {
            return;
        }
        // Resetting the anchor discards the stored sync state, so the next sync cannot continue
        // from the previous anchor.
        syncSource.getConfig().getSyncAnchor().reset();
    }

    public SyncSource getActiveSource() {
        return this.activeSource;
    }

    private static ContactStore prepareAddressBook(Context context) {
        SyncSourceInfo sourceInfo = AppServices.getInstance().getSyncSourceInfo();
        SyncSourceContext sourceContext = AppServices.getInstance().getSyncSourceContext();

        // The native address book mode is switched off on Xiaomi devices
        if (!isNotXiaomiDevice()) {
            // Mode 0 also makes the mode-2 check below false, so no native address book is set up
            // on these devices.
            sourceContext.setMode(0);
        }

        if (2 == sourceContext.getMode() && sourceInfo.isEnabled()) {
            NativeContactManager nativeContactManager =
                    new NativeContactManager(context, sourceInfo, sourceContext);

            // Existing contacts on the manager move the context to mode 3 instead of adopting the
            // native account.
            if (nativeContactManager.hasContacts()) {
                sourceContext.setMode(3);
                AppLogger.trace("ContactSourcePlugin", "This device already contacts in OMH account, we won't sync the native version");
            } else {
                nativeContactManager.ensureAccountInfo();
                AppLogger.trace("ContactSourcePlugin", "Native addressbook found:  " + nativeContactManager.getAccountName());

                // The native address book is registered only when both the account name and type
                // are known; otherwise the mode is left unchanged.
                if (nativeContactManager.getAccountType() != null && nativeContactManager.getAccountName() != null) {
                    sourceContext.setNativeAddressBook(nativeContactManager.getAccountName(),nativeContactManager.getAccountType());
                    AppLogger.trace("ContactSourcePlugin", "Disabling the custom contacts editor added by Examplesoft");
                    ContactsSyncUtils.disableCustomContacts(context);
                }
            }
        }

        // A saved-contacts store is returned in every branch; the mode changes above only affect
        // the shared context.
        return ContactsSourceFactory.createSavedContactsSource(context);
    }

    /**
     * For example, with remoteUri "contacts" and mime "text/x-vcard" version "2.1", both content
     * refs carry that type and version. The filter adds an item list only when it has property
     * filters.
     */
    protected SyncMessage buildSyncInfo(String remoteUri, String mime, String mimeVersion, ItemFilter filter) {
        SyncMessage syncInfo = new SyncMessage();

        SyncHeader syncHeader = new SyncHeader();
        syncHeader.setUri(remoteUri);
        syncInfo.setHeader(syncHeader);

        ContentRef contentRef = new ContentRef();
        contentRef.setType(mime);
        contentRef.setVersion(mimeVersion);
        syncInfo.setInputContent(contentRef);
        // Input and output get separate ContentRef objects, so changing one later does not alter
        // the other.
        ContentRef contentRef2 = new ContentRef();
        contentRef2.setType(mime);
        contentRef2.setVersion(mimeVersion);
        syncInfo.setOutputContent(contentRef2);

        Vector fields = new Vector();
        fields.addElement(FieldConstants.BASIC);
        fields.addElement(FieldConstants.STANDARD);
        fields.addElement(FieldConstants.EXTENDED);
        FieldSelector fieldSelector = new FieldSelector();
        fieldSelector.setFields(fields);
        syncInfo.setFieldSelector(fieldSelector);

        syncInfo.setLimit(2L);

        Vector propertyFilterList = filter.getPropertyFilters();
        if (propertyFilterList != null) {
            Vector itemFilterList = new Vector();
            ItemList itemList2 = new ItemList();
            itemList2.setContentRef(new ContentRef(mime, mimeVersion));
            itemList2.setProperties(propertyFilterList);
            itemFilterList.add(itemList2);
            syncInfo.setItemLists(itemFilterList);
        }

        return syncInfo;
    }

    /**
     * Defaults are set first, and stored settings then override them, so a fresh install keeps
     * sync mode 200 and no encoding.
     */
    protected SourceConfig createConfig(Context context) {
        ContactSourceConfig sourceConfig = new ContactSourceConfig("contacts", "text/x-vcard",
                "card", buildSyncInfo("contacts", "text/x-vcard", "2.1", prepareAddressBook(context)));

        sourceConfig.setEncoding("none");
        sourceConfig.setSyncMode(200);
        sourceConfig.setStats(new SyncSourceStats());

        try {
            SyncSourceContext sourceContext = AppServices.getInstance().getSyncSourceContext();
            // The key must match the one saveConfig writes, or saved settings are never read back.
            byte[] serializedConfig = sourceContext.getBytes("SOURCE_CONFIG1", (byte[]) null);
            if (serializedConfig != null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(serializedConfig));
                sourceConfig.deserialize(dis);
                dis.close();
            }
        }
        catch (Exception e) {
            // A read failure is only logged; the config is still returned, so creation of the
            // source does not fail here.
            AppLogger.error("ContactSourcePlugin", ()-> "Exception while initializating (reading) of contacts source config ["
                    + sourceConfig.getName() + "] " + e.toString());
        }
        return sourceConfig;
    }

    public void saveConfig() {
        SyncSource syncSource = getActiveSource();
        if (syncSource == null) {
            return;
        }

        SourceConfig sourceConfig = syncSource.getConfig();
        try {
            SyncSourceContext sourceContext = AppServices.getInstance().getSyncSourceContext();
            // The 512-byte size is only an initial capacity, since the stream grows as needed.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
            DataOutputStream dos = new DataOutputStream(bos);
            sourceConfig.serialize(dos);
            // The whole serialized config replaces the previous value under the same key.
            sourceContext.putBytes("SOURCE_CONFIG1", bos.toByteArray());
            dos.close();
        }
        catch (Exception e) {
            AppLogger.error("ContactSourcePlugin", "Exception while storing contacts source config ["
                    + sourceConfig.getName() + "] ", e);
        }
    }
}
