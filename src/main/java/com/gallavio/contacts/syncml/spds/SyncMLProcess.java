/*
 * Runs one SyncML 1.2 contacts session over HTTP POST with hand-built XML messages. sync() calls
 * the steps in a fixed order: initialize (alert, optional device information), the source's
 * beginSync, sendModifications, receiveModifications, then endSync and the anchor commit. Every
 * server message read by exchange is acknowledged in the next outgoing message. readHeader and
 * queueStatus queue Status entries, Get commands queue Results, and startMessage writes and clears
 * both lists at the top of each new message. The session state (session id, message and command
 * counters, server address, last server MsgID) is reset at each sync() call. cancel() may be
 * called from another thread; it takes effect at the next checkCancelled.
 */
package com.gallavio.contacts.syncml.spds;

import android.content.Context;
import android.util.Base64;

import com.gallavio.contacts.sync.ContactSourceImpl;
import com.gallavio.contacts.sync.SyncInfo;
import com.gallavio.contacts.sync.SyncProcess;
import com.gallavio.sapi.auth.OAuthToken;
import com.gallavio.sapi.auth.UserCredentials;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.AppLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.core.services.AppServices;
import framework.base.client.syncml.devinf.DevInf;
import shared.core.contacts.NetworkInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Runs a SyncML 1.2 session with the server over HTTP: the initialization (sync alert, and the
 * device information when asked), the changes of the device, the changes of the server and the
 * mapping of the items the server sent to their local keys. The messages are XML.
 */
public class SyncMLProcess implements SyncProcess {

    private static final String TAG_LOG = "SyncMLProcess";

    /**
     * Codes for the SyncException thrown by this class. 5 is the cancellation code that
     * SyncProcess documents.
     */
    private static final int ERROR_CANCELLED = 5;
    private static final int ERROR_GENERIC = 400;
    private static final int ERROR_AUTHENTICATION = 401;
    private static final int ERROR_CONNECTION = 406;

    private static final String MIME_SYNCML = "application/vnd.syncml+xml";
    private static final String MIME_DEVINF = "application/vnd.syncml-devinf+xml";
    private static final String DEVINF_URI = "./devinf12";
    /**
     * Appended inside the opening tag of Meta children (Anchor, Type, MaxObjSize, Format) to put
     * them in the metinf namespace.
     */
    private static final String METINF = " xmlns='syncml:metinf'";

    /** Where the server device information is kept between sessions */
    public static final String SERVER_DEV_INF_KEY = "CONTACTS_SERVER_DEV_INF";

    /**
     * An item exchanged in a session, with its data (a vCard for contacts).
     */
    public static class DataItem extends SyncItem {
        /**
         * The Data text of a server command encoded as UTF-8, or null when the command carried no
         * Data.
         */
        private final byte[] content;

        public DataItem(String key, String type, char state, byte[] content) {
            super(key, type, state, null);
            this.content = content;
        }

        public byte[] getContent() {
            return content;
        }
    }

    /** The answer to one command of the server, sent in the next message */
    private static class Status {
        /**
         * msgRef is the MsgID of the server message that held the command, and cmdRef is that
         * command's CmdID. code is the SyncML status code sent back.
         */
        final String msgRef;
        final String cmdRef;
        final String cmd;
        final String targetRef;
        final String sourceRef;
        final int code;

        Status(String msgRef, String cmdRef, String cmd, String targetRef, String sourceRef, int code) {
            this.msgRef = msgRef;
            this.cmdRef = cmdRef;
            this.cmd = cmd;
            this.targetRef = targetRef;
            this.sourceRef = sourceRef;
            this.code = code;
        }
    }

    private final SyncInfo syncInfo;
    private final SyncSettings settings;
    private final Context context;

    /**
     * Set by cancel() on another thread and read by checkCancelled() on the sync thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Set only while sync() runs, so that cancel() can reach the source and startMessage can
     * describe its data store in Results.
     */
    private volatile SyncSource currentSource;

    /**
     * A new value is made for each session. Every message of the session repeats it.
     */
    private String sessionId;
    private int msgId;
    /**
     * Restarts at zero in every outgoing message, so command ids are unique only within one
     * message.
     */
    private int cmdId;
    /**
     * Starts as the configured URL and is replaced by any RespURI the server sends. Later messages
     * of the session go to that address.
     */
    private String serverUrl;
    /**
     * The MsgID of the last server message read. It becomes the MsgRef of the statuses and results
     * queued while that message is handled.
     */
    private String serverMsgId;
    private final List<Status> pendingStatuses = new ArrayList<Status>();
    private final List<String> pendingResults = new ArrayList<String>();

    public SyncMLProcess(SyncInfo syncInfo, SyncSettings settings, Context context) {
        this.syncInfo = syncInfo;
        this.settings = settings;
        this.context = context;
    }

    @Override
    public void sync(SyncSource source, int syncMode, boolean askServerCaps) throws SyncException {
        // The session steps call methods of ContactSourceImpl, so any other source is refused with
        // code 400.
        if (!(source instanceof ContactSourceImpl)) {
            throw new SyncException(ERROR_GENERIC, "Source " + source.getName() + " cannot sync through SyncML");
        }
        ContactSourceImpl contacts = (ContactSourceImpl) source;
        ContactSourceConfig config = (ContactSourceConfig) source.getConfig();
        TimestampAnchor anchor = (TimestampAnchor) config.getSyncAnchor();

        cancelled = false;
        currentSource = source;
        // Keeps at most six digits of the clock. For example, 98765432 gives "765432".
        sessionId = String.valueOf(System.currentTimeMillis() % 1000000L);
        msgId = 0;
        serverUrl = syncInfo.syncUrl;
        serverMsgId = null;
        pendingStatuses.clear();
        pendingResults.clear();
        if (settings.isUseWbxml()) {
            AppLogger.info(TAG_LOG, "WBXML is not available here, the messages are sent as XML");
        }
        try {
            // Next must be set before initialize, which sends it in the alert. It is committed
            // only after endSync, so a session that throws leaves Last as it was.
            anchor.setNext(System.currentTimeMillis());
            // The mode may differ from the one requested: the server can force a slow sync or
            // alert another mode.
            int mode = initialize(config, anchor, syncMode, askServerCaps);
            AppLogger.info(TAG_LOG, "Sync of " + source.getName() + " in mode " + mode);
            checkCancelled();
            // The source is started with the mode the server agreed to, not the one requested.
            contacts.beginSync(mode);
            Element serverBody = sendModifications(contacts, config);
            receiveModifications(contacts, config, serverBody);
            contacts.endSync();
            anchor.commit();
        } finally {
            // Cleared on every exit, so a later cancel() does not reach the source of a finished
            // session.
            currentSource = null;
        }
    }

    @Override
    public void cancel() {
        // The flag is set before the source is cancelled. The session then stops at its next
        // checkCancelled, which comes at the latest right after the exchange in progress returns.
        cancelled = true;
        SyncSource source = currentSource;
        if (source != null) {
            source.cancel();
        }
    }

    private void checkCancelled() throws SyncException {
        if (cancelled) {
            throw new SyncException(ERROR_CANCELLED, "Sync cancelled");
        }
    }

    // ------------------------------------------------------------------ session steps

    /**
     * Sends the sync alert (and the device information when the server capabilities are to be
     * read again) and returns the sync mode the server agreed to.
     */
    private int initialize(ContactSourceConfig config, TimestampAnchor anchor, int syncMode, boolean askServerCaps)
            throws SyncException {
        // startMessage resets cmdId and gives the first ids to queued statuses. The queue is empty
        // at the start of a session, so the alert gets CmdID "1" here.
        StringBuilder msg = startMessage();
        String alertCmdId = nextCmdId();
        msg.append("<Alert><CmdID>").append(alertCmdId).append("</CmdID><Data>").append(syncMode).append("</Data>");
        msg.append("<Item>");
        appendLocation(msg, "Target", config.getRemoteUri());
        appendLocation(msg, "Source", config.getName());
        msg.append("<Meta><Anchor").append(METINF).append('>');
        // Last is left out while it is 0. That is the case before the first committed session.
        if (anchor.getLast() > 0) {
            msg.append("<Last>").append(anchor.getLast()).append("</Last>");
        }
        msg.append("<Next>").append(anchor.getNext()).append("</Next></Anchor>");
        if (settings.getMaxObjectSize() > 0) {
            msg.append("<MaxObjSize").append(METINF).append('>').append(settings.getMaxObjectSize()).append("</MaxObjSize>");
        }
        msg.append("</Meta></Item></Alert>");
        // Put sends this device's information and Get asks for the server's, which the server
        // returns in a Results command handled below.
        if (askServerCaps) {
            msg.append("<Put><CmdID>").append(nextCmdId()).append("</CmdID>");
            msg.append("<Meta><Type").append(METINF).append('>').append(MIME_DEVINF).append("</Type></Meta>");
            msg.append("<Item>");
            appendLocation(msg, "Source", DEVINF_URI);
            msg.append("<Data>").append(buildDevInf(config)).append("</Data></Item></Put>");
            msg.append("<Get><CmdID>").append(nextCmdId()).append("</CmdID>");
            msg.append("<Meta><Type").append(METINF).append('>').append(MIME_DEVINF).append("</Type></Meta>");
            msg.append("<Item>");
            appendLocation(msg, "Target", DEVINF_URI);
            msg.append("</Item></Get>");
        }
        // Final ends the initialization package, so the server answers with its statuses and its
        // own alert.
        Element body = exchange(endMessage(msg, true));

        // Starts from the requested mode. Only a status for this alert or a server alert naming
        // this source changes it.
        int mode = syncMode;
        for (Element status : children(body, "Status")) {
            if ("Alert".equals(text(status, "Cmd")) && alertCmdId.equals(text(status, "CmdRef"))) {
                int code = toInt(text(status, "Data"), 500);
                // 508 on this alert means the server wants a refresh. For example, a request for
                // 200 answered with 508 continues as 201, a slow sync. Any other code of 300 or
                // more stops the session with that code.
                if (code == 508) {
                    // The server lost the anchors: a slow sync is needed
                    mode = 201;
                } else if (code >= 300) {
                    throw new SyncException(code, "Server refused the sync of " + config.getName() + ": " + code);
                }
            }
        }
        // Every server alert is acknowledged with 200. Only one whose item Target is this source's
        // name sets the mode from its Data, for example 201 when the server asks for a slow sync.
        // A missing or non-numeric Data keeps the current mode.
        for (Element alert : children(body, "Alert")) {
            queueStatus(alert, "Alert", 200);
            Element item = child(alert, "Item");
            String target = item != null ? text(item, "Target", "LocURI") : null;
            if (config.getName().equals(target)) {
                mode = toInt(text(alert, "Data"), mode);
            }
        }
        // The server's answer to the Get sent above.
        for (Element results : children(body, "Results")) {
            storeServerDevInf(results);
        }
        for (Element put : children(body, "Put")) {
            storeServerDevInf(put);
            queueStatus(put, "Put", 200);
        }
        // The server asks for this device's information. The CmdID is queued so that the next
        // startMessage adds a Results command with it.
        for (Element get : children(body, "Get")) {
            queueStatus(get, "Get", 200);
            pendingResults.add(text(get, "CmdID"));
        }
        return mode;
    }

    /**
     * Sends the changes of the device, at most as many items in one message as the settings
     * allow, and records the status the server gave to each.
     *
     * @return the body of the server's answer to the last message, which holds its changes
     */
    private Element sendModifications(ContactSourceImpl source, ContactSourceConfig config) throws SyncException {
        Vector<SyncItem> items = source.getItemsToSend();
        Vector<SyncItem> sent = new Vector<SyncItem>();
        // At least one item per message, even when the limit is 0 or negative. With 25 items and a
        // limit of 10, messages carry items 0-9, 10-19 and 20-24, and only the third one is final.
        int batch = Math.max(1, settings.getMaxUploadLimit());
        SyncSourceStats stats = source.getStats();
        int index = 0;
        Element body;
        // do-while: with no items to send, one Sync without commands is still sent, marked final,
        // so that the server answers with its changes.
        do {
            checkCancelled();
            StringBuilder msg = startMessage();
            // Kept per message because command ids restart in each message, so a CmdRef only
            // identifies an item within the message it answers.
            Map<String, SyncItem> byCmdId = new HashMap<String, SyncItem>();
            msg.append("<Sync><CmdID>").append(nextCmdId()).append("</CmdID>");
            appendLocation(msg, "Target", config.getRemoteUri());
            appendLocation(msg, "Source", config.getName());
            // The total number of changes goes only in the first message of the batch series.
            if (index == 0 && settings.isSupportsNumberOfChanges()) {
                msg.append("<NumberOfChanges>").append(items.size()).append("</NumberOfChanges>");
            }
            int end = Math.min(index + batch, items.size());
            for (int i = index; i < end; i++) {
                SyncItem item = items.elementAt(i);
                // 'N' is sent as Add and 'D' as Delete. Every other operation is sent as Replace.
                String cmd = item.getOperation() == 'N' ? "Add" : item.getOperation() == 'D' ? "Delete" : "Replace";
                String data = null;
                if (!"Delete".equals(cmd)) {
                    // When the content cannot be read, the item keeps the error code set here (500
                    // for an I/O failure). It is left out of the message, of byCmdId and of the
                    // list passed to setItemsStatus.
                    try {
                        data = new String(source.getItemContent(item.getKey()), "UTF-8");
                    } catch (SyncException e) {
                        AppLogger.error(TAG_LOG, "Contact " + item.getKey() + " not sent", e);
                        item.setStatus(e.getCode());
                        continue;
                    } catch (IOException e) {
                        item.setStatus(500);
                        continue;
                    }
                }
                // The id is taken only once the command will really be written, so skipped items
                // use no id.
                String itemCmdId = nextCmdId();
                msg.append('<').append(cmd).append("><CmdID>").append(itemCmdId).append("</CmdID>");
                // Deletes carry no Meta and no Data, only the local key as Source.
                if (data != null) {
                    msg.append("<Meta><Type").append(METINF).append('>').append(DevInfSerializer.escape(config.getType()))
                       .append("</Type></Meta>");
                }
                msg.append("<Item>");
                appendLocation(msg, "Source", item.getKey());
                if (data != null) {
                    // The vCard is escaped because it is put as text into the XML message.
                    msg.append("<Data>").append(DevInfSerializer.escape(data)).append("</Data>");
                }
                msg.append("</Item></").append(cmd).append('>');
                byCmdId.put(itemCmdId, item);
                sent.addElement(item);
            }
            msg.append("</Sync>");
            // Final marks the end of this side's changes. The answer to that last message carries
            // the server's own changes and is returned.
            boolean last = end >= items.size();
            body = exchange(endMessage(msg, last));
            for (Element status : children(body, "Status")) {
                String cmd = text(status, "Cmd");
                int code = toInt(text(status, "Data"), 500);
                // A refusal of the whole Sync command, with code 300 or more, stops the session
                // with the server's code.
                if ("Sync".equals(cmd) && code >= 300) {
                    throw new SyncException(code, "Server refused the changes: " + code);
                }
                SyncItem item = byCmdId.get(text(status, "CmdRef"));
                if (item != null) {
                    // 2xx codes other than 211 count as done (0). 211, or 404 for a Delete, means
                    // the server no longer has the item (8). Any other code is kept as it is, for
                    // example 500.
                    if (code >= 200 && code < 300 && code != 211) {
                        item.setStatus(0);
                    } else if (code == 211 || ("Delete".equals(cmd) && code == 404)) {
                        // The server no longer has the item
                        item.setStatus(8);
                    } else {
                        item.setStatus(code);
                    }
                }
            }
            // Alerts in an intermediate answer are acknowledged here. Those in the last answer are
            // left for receiveModifications, which queues them itself.
            if (!last) {
                for (Element alert : children(body, "Alert")) {
                    queueStatus(alert, "Alert", 200);
                }
            }
            if (stats != null) {
                // Counts only the items put in this message, not the ones skipped above.
                stats.addSentItems(byCmdId.size());
            }
            index = end;
        } while (index < items.size());
        // Called once, after every batch has been answered, with the items that were actually
        // sent.
        source.setItemsStatus(sent);
        return body;
    }

    /**
     * Applies the changes the server sends, answers each of them, maps the items it added to
     * their local keys, and asks for the next message until the server's last one.
     */
    private void receiveModifications(ContactSourceImpl source, ContactSourceConfig config, Element body)
            throws SyncException {
        SyncSourceStats stats = source.getStats();
        List<String[]> mappings = new ArrayList<String[]>();
        while (true) {
            checkCancelled();
            // Read before the commands are handled. It decides whether this round ends the session
            // or asks the server for its next message.
            boolean serverFinal = child(body, "Final") != null;
            for (Element sync : children(body, "Sync")) {
                queueStatus(sync, "Sync", 200);
                Vector<SyncItem> items = new Vector<SyncItem>();
                List<Element> commands = new ArrayList<Element>();
                List<Element> itemElements = new ArrayList<Element>();
                // Only Add, Replace and Delete become items. Other commands inside the Sync get no
                // status.
                for (Element command : childElements(sync)) {
                    String cmd = DevInfSerializer.localName(command);
                    if (!"Add".equals(cmd) && !"Replace".equals(cmd) && !"Delete".equals(cmd)) {
                        continue;
                    }
                    for (Element itemElement : children(command, "Item")) {
                        String target = text(itemElement, "Target", "LocURI");
                        String guid = text(itemElement, "Source", "LocURI");
                        String data = text(itemElement, "Data");
                        byte[] content = null;
                        try {
                            content = data != null ? data.getBytes("UTF-8") : null;
                        } catch (IOException e) {
                            // UTF-8 is always available
                        }
                        char state;
                        String key;
                        // A Replace without a Target names no local item, so it is applied as a
                        // new one keyed by the server's id. A Delete or a Replace with a Target
                        // uses the Target as the local key.
                        if ("Add".equals(cmd) || ("Replace".equals(cmd) && target == null)) {
                            state = 'N';
                            key = guid;
                        } else {
                            state = "Delete".equals(cmd) ? 'D' : 'U';
                            key = target;
                        }
                        DataItem item = new DataItem(key, config.getType(), state, content);
                        // The server's id travels with the item so that new items can be mapped to
                        // their local keys after they are applied.
                        item.setGuid(guid);
                        items.addElement(item);
                        commands.add(command);
                        itemElements.add(itemElement);
                    }
                }
                // applyChanges sets a status on each item. The three lists were filled together,
                // so index i refers to the same command and item element in each.
                source.applyChanges(items);
                for (int i = 0; i < items.size(); i++) {
                    SyncItem item = items.elementAt(i);
                    Element command = commands.get(i);
                    Element itemElement = itemElements.get(i);
                    int status = item.getStatus();
                    int code;
                    if (status == 0) {
                        // A new item that was applied is answered 201 and any other applied item
                        // 200. The new item's server id is then paired with the key it holds after
                        // applyChanges, for the Map command.
                        code = item.getOperation() == 'N' ? 201 : 200;
                        if (item.getOperation() == 'N') {
                            mappings.add(new String[] {item.getGuid(), item.getKey()});
                        }
                    } else {
                        // Statuses under 100 are not SyncML codes (8 is one), so they are sent as
                        // 500. Codes of 100 or more are sent as they are.
                        code = status >= 100 ? status : 500;
                    }
                    pendingStatuses.add(new Status(serverMsgId, text(command, "CmdID"),
                            DevInfSerializer.localName(command), text(itemElement, "Target", "LocURI"),
                            text(itemElement, "Source", "LocURI"), code));
                }
                if (stats != null) {
                    stats.addReceivedItems(items.size());
                }
            }
            for (Element alert : children(body, "Alert")) {
                queueStatus(alert, "Alert", 200);
            }

            checkCancelled();
            StringBuilder msg = startMessage();
            // The mappings gathered in this round go in the next message and are then cleared, so
            // each is sent once.
            if (!mappings.isEmpty()) {
                msg.append("<Map><CmdID>").append(nextCmdId()).append("</CmdID>");
                appendLocation(msg, "Target", config.getRemoteUri());
                appendLocation(msg, "Source", config.getName());
                for (String[] mapping : mappings) {
                    msg.append("<MapItem>");
                    appendLocation(msg, "Target", mapping[0]);
                    appendLocation(msg, "Source", mapping[1]);
                    msg.append("</MapItem>");
                }
                msg.append("</Map>");
                mappings.clear();
            }
            // After the server's last message, this one ends the session with Final. Its answer is
            // checked only for a refused Map.
            if (serverFinal) {
                Element answer = exchange(endMessage(msg, true));
                for (Element status : children(answer, "Status")) {
                    int code = toInt(text(status, "Data"), 500);
                    if ("Map".equals(text(status, "Cmd")) && code >= 300) {
                        throw new SyncException(code, "Server refused the mappings: " + code);
                    }
                }
                return;
            }
            // The server has more to send: ask for its next message
            msg.append("<Alert><CmdID>").append(nextCmdId()).append("</CmdID><Data>222</Data><Item>");
            appendLocation(msg, "Target", config.getRemoteUri());
            appendLocation(msg, "Source", config.getName());
            msg.append("</Item></Alert>");
            body = exchange(endMessage(msg, true));
        }
    }

    // ------------------------------------------------------------------ messages

    private String nextCmdId() {
        // Pre-increment, so the first id of each message is "1".
        return String.valueOf(++cmdId);
    }

    /**
     * Opens a message with its header, then puts in the answers owed to the last message of the
     * server.
     */
    private StringBuilder startMessage() {
        // msgId grows by one per message of the session. cmdId restarts, so the statuses written
        // below take the first ids of the message.
        msgId++;
        cmdId = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<SyncML xmlns='SYNCML:SYNCML1.2'><SyncHdr>");
        sb.append("<VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto>");
        sb.append("<SessionID>").append(sessionId).append("</SessionID>");
        sb.append("<MsgID>").append(msgId).append("</MsgID>");
        appendLocation(sb, "Target", syncInfo.syncUrl);
        sb.append("<Source><LocURI>").append(DevInfSerializer.escape(String.valueOf(settings.getDeviceId())))
          .append("</LocURI>");
        if (syncInfo.userName != null) {
            sb.append("<LocName>").append(DevInfSerializer.escape(syncInfo.userName)).append("</LocName>");
        }
        sb.append("</Source>");
        appendCredentials(sb);
        // MaxMsgSize is always sent. MaxObjSize is sent only when a positive limit is set.
        sb.append("<Meta><MaxMsgSize").append(METINF).append('>').append(settings.getMaxMessageSize())
          .append("</MaxMsgSize>");
        if (settings.getMaxObjectSize() > 0) {
            sb.append("<MaxObjSize").append(METINF).append('>').append(settings.getMaxObjectSize()).append("</MaxObjSize>");
        }
        sb.append("</Meta></SyncHdr><SyncBody>");
        // Answers to the previous server message come first in the body, before any command the
        // caller appends.
        for (Status status : pendingStatuses) {
            sb.append("<Status><CmdID>").append(nextCmdId()).append("</CmdID>");
            sb.append("<MsgRef>").append(status.msgRef).append("</MsgRef>");
            sb.append("<CmdRef>").append(status.cmdRef).append("</CmdRef>");
            sb.append("<Cmd>").append(status.cmd).append("</Cmd>");
            if (status.targetRef != null) {
                sb.append("<TargetRef>").append(DevInfSerializer.escape(status.targetRef)).append("</TargetRef>");
            }
            if (status.sourceRef != null) {
                sb.append("<SourceRef>").append(DevInfSerializer.escape(status.sourceRef)).append("</SourceRef>");
            }
            sb.append("<Data>").append(status.code).append("</Data></Status>");
        }
        // Cleared once written, so each status and each result is sent only once.
        pendingStatuses.clear();
        for (String getCmdId : pendingResults) {
            sb.append("<Results><CmdID>").append(nextCmdId()).append("</CmdID>");
            sb.append("<MsgRef>").append(serverMsgId).append("</MsgRef><CmdRef>").append(getCmdId).append("</CmdRef>");
            sb.append("<Meta><Type").append(METINF).append('>').append(MIME_DEVINF).append("</Type></Meta><Item>");
            appendLocation(sb, "Source", DEVINF_URI);
            // Uses the source of the running session. This is reached only when a Get was queued
            // during sync().
            sb.append("<Data>").append(buildDevInf(currentSource.getConfig())).append("</Data></Item></Results>");
        }
        pendingResults.clear();
        return sb;
    }

    private String endMessage(StringBuilder sb, boolean isFinal) {
        if (isFinal) {
            sb.append("<Final/>");
        }
        sb.append("</SyncBody></SyncML>");
        return sb.toString();
    }

    private static void appendLocation(StringBuilder sb, String name, String uri) {
        // String.valueOf turns a null address into the text "null" instead of throwing.
        sb.append('<').append(name).append("><LocURI>").append(DevInfSerializer.escape(String.valueOf(uri)))
          .append("</LocURI></").append(name).append('>');
    }

    /**
     * Basic authentication goes in the message; an OAuth2 token goes in the HTTP header instead.
     */
    private void appendCredentials(StringBuilder sb) {
        // Credentials go in the message only for basic authentication (type 0), and only when an
        // auth method is set.
        if (syncInfo.authType != 0 || syncInfo.authMethod == null) {
            return;
        }
        UserCredentials credentials = syncInfo.authMethod.getCredentials();
        if (credentials == null) {
            return;
        }
        String userPass = credentials.getUsername() + ":" + credentials.getPassword();
        String b64;
        try {
            // NO_WRAP keeps the value on one line inside Data. For example, "u:p" becomes "dTpw".
            b64 = Base64.encodeToString(userPass.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (IOException e) {
            return;
        }
        sb.append("<Cred><Meta><Format").append(METINF).append(">b64</Format>");
        sb.append("<Type").append(METINF).append(">syncml:auth-basic</Type></Meta>");
        sb.append("<Data>").append(b64).append("</Data></Cred>");
    }

    /**
     * The device information of this device, with the data store of the source: the vCard type
     * it exchanges, the properties it keeps and the sync modes it supports.
     */
    private String buildDevInf(SourceConfig config) {
        DevInf devInf = new DevInf();
        devInf.setVerDTD("1.2");
        devInf.setMan(settings.getManufacturer());
        devInf.setMod(settings.getModel());
        devInf.setFwV(settings.getOsVersion());
        devInf.setSwV(settings.getClientVersion());
        devInf.setHwV(settings.getFingerprint());
        devInf.setDevID(settings.getDeviceId());
        devInf.setDevTyp("phone");
        devInf.setUTC(settings.isSupportsUtc());
        devInf.setSupportLargeObjs(settings.isSupportsLargeObjects());
        devInf.setSupportNumberOfChanges(settings.isSupportsNumberOfChanges());

        // 2.1 is used unless the output content of the source configuration names a version.
        String version = "2.1";
        Vector properties = null;
        if (config instanceof ContactSourceConfig && ((ContactSourceConfig) config).getSyncInfo() != null) {
            app.sync.props.SyncMessage message = ((ContactSourceConfig) config).getSyncInfo();
            if (message.getOutputContent() != null && message.getOutputContent().getVersion() != null) {
                version = message.getOutputContent().getVersion();
            }
            Vector itemLists = message.getItemLists();
            if (itemLists != null && !itemLists.isEmpty()) {
                // Only the properties of the first item list are advertised, and only entries that
                // are Element2 objects.
                properties = ((com.gallavio.sync.ItemList) itemLists.elementAt(0)).getProperties();
            }
        }
        StringBuilder ds = new StringBuilder();
        String type = DevInfSerializer.escape(config.getType());
        ds.append("<DataStore><SourceRef>").append(DevInfSerializer.escape(config.getName())).append("</SourceRef>");
        ds.append("<Rx-Pref><CTType>").append(type).append("</CTType><VerCT>").append(version).append("</VerCT></Rx-Pref>");
        ds.append("<Tx-Pref><CTType>").append(type).append("</CTType><VerCT>").append(version).append("</VerCT></Tx-Pref>");
        ds.append("<CTCap><CTType>").append(type).append("</CTType><VerCT>").append(version).append("</VerCT>");
        if (properties != null) {
            for (int i = 0; i < properties.size(); i++) {
                Object property = properties.elementAt(i);
                if (property instanceof app.sync.props.Element2) {
                    ds.append("<Property><PropName>")
                      .append(DevInfSerializer.escape(((app.sync.props.Element2) property).getPropName()))
                      .append("</PropName></Property>");
                }
            }
        }
        ds.append("</CTCap><SyncCap>");
        // Lists sync types 1 through 7 as supported.
        for (int syncType = 1; syncType <= 7; syncType++) {
            ds.append("<SyncType>").append(syncType).append("</SyncType>");
        }
        ds.append("</SyncCap></DataStore>");
        // Uses toXml rather than serialize so that the data store is included.
        return new DevInfSerializer().toXml(devInf, ds.toString());
    }

    /**
     * Keeps the device information the server sent (in a Results or Put command) for the next
     * sessions.
     */
    private void storeServerDevInf(Element command) {
        Element item = child(command, "Item");
        Element data = item != null ? child(item, "Data") : null;
        if (data == null) {
            return;
        }
        try {
            DevInfSerializer serializer = new DevInfSerializer();
            Element devInfElement = child(data, "DevInf");
            // The Data element may hold the DevInf as a child element or as escaped text. Both
            // forms are read.
            DevInf devInf = devInfElement != null ? serializer.fromElement(devInfElement)
                    : serializer.deserialize(data.getTextContent().trim());
            AppLogger.info(TAG_LOG, "Server device: " + devInf.getMan() + " " + devInf.getMod()
                    + " " + devInf.getSwV());
            // Stored through serialize, so the kept copy has the device fields and flags but no
            // data stores.
            AppServices.getInstance().getSyncSourceContext()
                    .putBytes(SERVER_DEV_INF_KEY, serializer.serialize(devInf).getBytes("UTF-8"));
        } catch (Exception e) {
            // A failure to read or store the server's information is only logged, and the session
            // goes on.
            AppLogger.error(TAG_LOG, "Cannot read the server device information", e);
        }
    }

    /**
     * Uses the current serverMsgId, so it must be called while the server message holding the
     * command is being handled, before the next exchange.
     */
    private void queueStatus(Element command, String cmd, int code) {
        Element item = child(command, "Item");
        pendingStatuses.add(new Status(serverMsgId, text(command, "CmdID"), cmd,
                item != null ? text(item, "Target", "LocURI") : null,
                item != null ? text(item, "Source", "LocURI") : null, code));
    }

    // ------------------------------------------------------------------ transport

    /**
     * Posts a message to the server and reads its answer: the header is checked (authentication,
     * next nonce, answer address) and the body is returned.
     */
    private Element exchange(String message) throws SyncException {
        checkCancelled();
        AppLogger.trace(TAG_LOG, "Sending message " + msgId);
        Document doc;
        NetworkInterceptor permits = AppServices.getInstance().getNetworkInterceptor();
        HttpURLConnection conn = null;
        // A permit is acquired before the request and released in the finally block whatever
        // happens.
        permits.acquirePermit();
        try {
            conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(120000);
            conn.setRequestProperty("Content-Type", MIME_SYNCML);
            conn.setRequestProperty("Accept", MIME_SYNCML);
            if (syncInfo.userAgent != null) {
                conn.setRequestProperty("User-Agent", syncInfo.userAgent);
            }
            // An OAuth2 access token (auth type 2) is sent as a Bearer header instead of
            // credentials in the message.
            if (syncInfo.authType == 2 && syncInfo.authMethod != null) {
                OAuthToken token = syncInfo.authMethod.getToken();
                if (token != null && token.getAccessToken() != null) {
                    conn.setRequestProperty("Authorization", "Bearer " + token.getAccessToken());
                }
            }
            byte[] body = message.getBytes("UTF-8");
            // The length is known in advance, so the body is streamed with that fixed length.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int code = conn.getResponseCode();
            // HTTP 401 and 403 both become the authentication error. Any other status except 200
            // becomes a connection error.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new SyncException(ERROR_AUTHENTICATION, "Authentication failed: HTTP " + code);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new SyncException(ERROR_CONNECTION, "Server answered HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            try {
                doc = DevInfSerializer.newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new SyncException(ERROR_CONNECTION, "Cannot reach the sync server: " + e);
        } catch (SyncException e) {
            throw e;
        } catch (Exception e) {
            throw new SyncException(ERROR_GENERIC, "Invalid answer from the sync server: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            permits.releasePermit();
        }
        // Checked again because cancel() may have been called while the request was waiting for
        // its answer.
        checkCancelled();
        return readHeader(doc.getDocumentElement());
    }

    private Element readHeader(Element root) throws SyncException {
        Element header = child(root, "SyncHdr");
        Element body = child(root, "SyncBody");
        if (header == null || body == null) {
            throw new SyncException(ERROR_GENERIC, "The server answer is not a SyncML message");
        }
        // Taken from every answer so that the statuses queued while handling it refer to it.
        serverMsgId = text(header, "MsgID");
        String respUri = text(header, "RespURI");
        if (respUri != null && respUri.length() > 0) {
            serverUrl = respUri;
        }
        for (Element status : children(body, "Status")) {
            if (!"SyncHdr".equals(text(status, "Cmd"))) {
                continue;
            }
            // The nonce for the next session is kept in the sync info whenever the server sends
            // one in its SyncHdr status.
            String nonce = text(status, "Chal", "Meta", "NextNonce");
            if (nonce != null) {
                syncInfo.clientNonce = nonce;
            }
            int code = toInt(text(status, "Data"), 500);
            // 401 and 407 on the header become the authentication error. Any other code of 300 or
            // more stops the session with that code.
            if (code == 401 || code == 407) {
                throw new SyncException(ERROR_AUTHENTICATION, "Authentication failed: " + code);
            }
            if (code >= 300) {
                throw new SyncException(code, "Server refused the session: " + code);
            }
        }
        // The server's header is acknowledged as command "0" with 200. This is the first status
        // the next outgoing message will carry.
        pendingStatuses.add(new Status(serverMsgId, "0", "SyncHdr",
                text(header, "Target", "LocURI"), text(header, "Source", "LocURI"), 200));
        return body;
    }

    // ------------------------------------------------------------------ DOM helpers

    private static List<Element> childElements(Element parent) {
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<Element>();
        for (Element element : childElements(parent)) {
            // Matched by name without prefix, so prefixed and plain elements are found alike.
            if (name.equals(DevInfSerializer.localName(element))) {
                elements.add(element);
            }
        }
        return elements;
    }

    private static Element child(Element parent, String name) {
        List<Element> elements = children(parent, name);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * @return the trimmed text of the element at the path below parent, or null when missing
     */
    private static String text(Element parent, String... path) {
        // Follows the path one child at a time, taking the first match at each level. For example,
        // text(item, "Target", "LocURI") gives the trimmed LocURI of the item's Target, or null if
        // either element is missing.
        Element element = parent;
        for (String name : path) {
            element = child(element, name);
            if (element == null) {
                return null;
            }
        }
        return element.getTextContent().trim();
    }

    private static int toInt(String value, int defaultValue) {
        try {
            // A missing or non-numeric value gives the default. Callers pass 500 for status codes,
            // so an unreadable code counts as a failure.
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
