package server;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The contacts backup: the SyncML 1.2 session (XML) that the app's contacts sync posts to the bare
 * server address, each message with the user's credentials (syncml:auth-basic in its header, or an
 * OAuth2 bearer token). The account's contacts are vCards in one database, "card". The server
 * answers the sync alert with the mode (a two-way sync becomes a slow one, 508, when the device's
 * last anchor is not the one the server keeps), stores each Add, Replace and Delete the device
 * sends and answers each with its status, and sends its own changes: each contact the device does
 * not hold (all of them on a slow sync from a device whose data was reset), holds in an older
 * version, or holds though it was deleted. The device's ids of the contacts it added come back in
 * the Map; the session ends, and the device's anchor is kept, with the device's last message.
 */
final class ContactsArea {

    /** The database of the contacts, as the app names it. */
    static final String DATABASE = "card";
    private static final String METINF = "syncml:metinf";

    /** The contacts of an account (Account.area) and what each device holds of them. */
    static final class Contacts {
        final Map<String, Contact> byGuid = new LinkedHashMap<>();
        final Map<String, Device> devices = new HashMap<>();
    }

    static final class Contact {
        final String guid;
        String type;
        String vcard;
        long version;
        boolean deleted;

        Contact(String guid) {
            this.guid = guid;
        }
    }

    /** A device: its ids (LUIDs) and versions of the contacts it holds by the server's ids, its anchor and session. */
    static final class Device {
        final Map<String, String> luids = new HashMap<>();
        final Map<String, Long> versions = new HashMap<>();
        String anchor;
        Session session;
    }

    static final class Session {
        final int mode;
        final String next;
        /** The device's database name, to which the server's commands go. */
        final String source;
        boolean serverSent;
        /** The server's Add, Replace and Delete commands by CmdID: the contact's id. */
        final Map<String, String> sent = new HashMap<>();

        Session(int mode, String next, String source) {
            this.mode = mode;
            this.next = next;
            this.source = source;
        }
    }

    void register(CloudServer server) {
        server.onPublic("/", null, this::message);
    }

    private void message(Call call) throws IOException {
        if (!"POST".equals(call.exchange.getRequestMethod())) {
            call.error(404, "COM-1004", "Unknown call " + call.path());
            return;
        }
        Element in;
        try {
            in = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(call.body())).getDocumentElement();
        } catch (Exception e) {
            in = null;
        }
        Element header = in != null ? child(in, "SyncHdr") : null;
        Element body = in != null ? child(in, "SyncBody") : null;
        if (header == null || body == null) {
            call.send(400, null, new byte[0]);
            return;
        }
        Reply out = new Reply();
        String msgId = text(header, "MsgID");
        String deviceId = text(header, "Source", "LocURI");
        out.header(text(header, "SessionID"), msgId, deviceId, text(header, "Target", "LocURI"));
        Store.Account account = authenticate(call, header);
        out.status(msgId, "0", "SyncHdr", text(header, "Target", "LocURI"), deviceId, account == null ? 401 : 212);
        if (account == null) {
            out.add(out.body, "Final", null);
            out.send(call);
            return;
        }
        Contacts contacts = account.area(Contacts.class);
        synchronized (contacts) {
            Device device = contacts.devices.computeIfAbsent(deviceId, d -> new Device());
            boolean synced = false;
            for (Element command : children(body, null)) {
                String name = name(command);
                String cmdId = text(command, "CmdID");
                if (name.equals("Status")) {
                    status(device, command);
                } else if (name.equals("Alert")) {
                    alert(call, contacts, device, out, msgId, command);
                } else if (name.equals("Put")) {
                    out.status(msgId, cmdId, "Put", null, text(command, "Item", "Source", "LocURI"), 200);
                } else if (name.equals("Get")) {
                    out.status(msgId, cmdId, "Get", text(command, "Item", "Target", "LocURI"), null, 200);
                    out.devInf(msgId, command);
                } else if (name.equals("Sync")) {
                    synced = true;
                    sync(call, contacts, device, out, msgId, command);
                } else if (name.equals("Map")) {
                    for (Element item : children(command, "MapItem")) {
                        String guid = text(item, "Target", "LocURI");
                        if (contacts.byGuid.containsKey(guid)) device.luids.put(guid, text(item, "Source", "LocURI"));
                    }
                    out.status(msgId, cmdId, "Map", text(command, "Target", "LocURI"), text(command, "Source", "LocURI"), 200);
                }
            }
            Session session = device.session;
            if (child(body, "Final") != null) {
                if (synced && session != null && !session.serverSent) {
                    session.serverSent = true;
                    if (session.mode != 202 && session.mode != 203) serverChanges(contacts, device, out);
                } else if (!synced && session != null && session.serverSent) {
                    device.anchor = session.next;
                    device.session = null;
                }
                out.add(out.body, "Final", null);
            }
        }
        out.send(call);
    }

    /** The account of the credentials in the header (Basic, b64) or of the bearer token, or null. */
    private static Store.Account authenticate(Call call, Element header) {
        String bearer = call.header("Authorization");
        if (bearer != null && bearer.startsWith("Bearer ")) {
            return call.store.session(bearer.substring(7).trim());
        }
        String data = text(header, "Cred", "Data");
        if (data == null || !"syncml:auth-basic".equals(text(header, "Cred", "Meta", "Type"))) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 ? call.store.authenticate(pair[0], pair[1]) : null;
    }

    /** Starts a session in the mode asked for, or in a slow one when the anchors differ, and says which. */
    private void alert(Call call, Contacts contacts, Device device, Reply out, String msgId, Element alert) {
        String target = text(alert, "Item", "Target", "LocURI");
        String source = text(alert, "Item", "Source", "LocURI");
        int mode = Integer.parseInt(text(alert, "Data"));
        if (!DATABASE.equals(target)) {
            out.status(msgId, text(alert, "CmdID"), "Alert", target, source, 404);
            return;
        }
        int code = 200;
        if (mode == 200 && (device.anchor == null || !device.anchor.equals(text(alert, "Item", "Meta", "Anchor", "Last")))) {
            code = 508;
            mode = 201;
        }
        if (mode == 201 || mode == 203 || mode == 205) {
            // The device's contacts are compared again, replaced by the server's, or replace them.
            device.luids.clear();
            device.versions.clear();
        }
        if (mode == 203) {
            for (Contact contact : contacts.byGuid.values()) {
                if (!contact.deleted) deleted(call, contact);
            }
        }
        device.session = new Session(mode, text(alert, "Item", "Meta", "Anchor", "Next"), source);
        out.status(msgId, text(alert, "CmdID"), "Alert", target, source, code);
        Element answer = out.command(out.body, "Alert");
        out.add(answer, "Data", String.valueOf(mode));
        Element item = out.add(answer, "Item", null);
        out.location(item, "Target", source);
        out.location(item, "Source", DATABASE);
    }

    /** Stores the device's changes, each answered with its status. */
    private void sync(Call call, Contacts contacts, Device device, Reply out, String msgId, Element sync) {
        out.status(msgId, text(sync, "CmdID"), "Sync", text(sync, "Target", "LocURI"), text(sync, "Source", "LocURI"),
                device.session != null ? 200 : 400);
        if (device.session == null) return;
        for (Element command : children(sync, null)) {
            String cmd = name(command);
            if (!cmd.equals("Add") && !cmd.equals("Replace") && !cmd.equals("Delete")) continue;
            for (Element item : children(command, "Item")) {
                String luid = text(item, "Source", "LocURI");
                String guid = null;
                for (Map.Entry<String, String> held : device.luids.entrySet()) {
                    if (held.getValue().equals(luid)) guid = held.getKey();
                }
                Contact contact = guid != null ? contacts.byGuid.get(guid) : null;
                int code;
                if (cmd.equals("Delete")) {
                    code = contact != null && !contact.deleted ? 200 : 211;
                    if (code == 200) deleted(call, contact);
                    if (contact != null) {
                        device.luids.remove(guid);
                        device.versions.remove(guid);
                    }
                } else {
                    String vcard = text(item, "Data");
                    if (contact == null && cmd.equals("Replace")) {
                        // A contact that the server holds already, and this device not yet (slow sync).
                        for (Contact twin : contacts.byGuid.values()) {
                            boolean taken = twin.deleted || device.luids.containsKey(twin.guid);
                            if (contact == null && !taken && twin.vcard.equals(vcard)) contact = twin;
                        }
                    }
                    code = contact == null ? 201 : 200;
                    if (contact == null) {
                        contact = new Contact(String.valueOf(call.store.newId()));
                        contacts.byGuid.put(contact.guid, contact);
                    }
                    // The device's version wins, also over a deletion on the server.
                    if (!vcard.equals(contact.vcard)) {
                        contact.vcard = vcard;
                        contact.version = call.store.now();
                        contact.deleted = false;
                    }
                    contact.type = text(command, "Meta", "Type");
                    device.luids.put(contact.guid, luid);
                    device.versions.put(contact.guid, contact.version);
                }
                out.status(msgId, text(command, "CmdID"), cmd, null, luid, code);
            }
        }
    }

    private static void deleted(Call call, Contact contact) {
        contact.deleted = true;
        contact.vcard = null;
        contact.version = call.store.now();
    }

    /** The server's changes for the device: what it does not hold, holds in an older version, or holds though deleted. */
    private void serverChanges(Contacts contacts, Device device, Reply out) {
        Session session = device.session;
        Element sync = out.command(out.body, "Sync");
        out.location(sync, "Target", session.source);
        out.location(sync, "Source", DATABASE);
        for (Contact contact : contacts.byGuid.values()) {
            String luid = device.luids.get(contact.guid);
            String cmd = contact.deleted ? (luid != null ? "Delete" : null)
                    : luid == null ? "Add" : !Objects.equals(device.versions.get(contact.guid), contact.version) ? "Replace" : null;
            if (cmd == null) continue;
            Element command = out.command(sync, cmd);
            session.sent.put(text(command, "CmdID"), contact.guid);
            if (!contact.deleted) {
                out.add(out.add(command, "Meta", null), "Type", contact.type).setAttribute("xmlns", METINF);
            }
            Element item = out.add(command, "Item", null);
            if (luid != null) out.location(item, "Target", luid);
            out.location(item, "Source", contact.guid);
            if (contact.deleted) {
                device.luids.remove(contact.guid);
                device.versions.remove(contact.guid);
            } else {
                out.add(item, "Data", contact.vcard);
                device.versions.put(contact.guid, contact.version);
            }
        }
    }

    /** The device's answer to a command of the server: a contact it could not store is sent again next time. */
    private void status(Device device, Element status) {
        Session session = device.session;
        String guid = session != null ? session.sent.get(text(status, "CmdRef")) : null;
        int code = Integer.parseInt(text(status, "Data"));
        if (guid == null || code < 300) return;
        device.versions.remove(guid);
        if ("Delete".equals(text(status, "Cmd"))) device.luids.put(guid, text(status, "TargetRef"));
    }

    /** The answer of the server: a SyncML message built with the JDK's DOM. */
    private static final class Reply {
        final Document doc;
        final Element root;
        Element body;
        int cmdId;

        Reply() {
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            } catch (javax.xml.parsers.ParserConfigurationException e) {
                throw new IllegalStateException(e);
            }
            root = doc.createElement("SyncML");
            root.setAttribute("xmlns", "SYNCML:SYNCML1.2");
            doc.appendChild(root);
        }

        void header(String sessionId, String msgId, String target, String source) {
            Element header = add(root, "SyncHdr", null);
            add(header, "VerDTD", "1.2");
            add(header, "VerProto", "SyncML/1.2");
            add(header, "SessionID", sessionId);
            add(header, "MsgID", msgId);
            location(header, "Target", target);
            location(header, "Source", source);
            body = add(root, "SyncBody", null);
        }

        Element add(Element parent, String name, String text) {
            Element element = doc.createElement(name);
            if (text != null) element.setTextContent(text);
            parent.appendChild(element);
            return element;
        }

        void location(Element parent, String name, String uri) {
            add(add(parent, name, null), "LocURI", uri);
        }

        Element command(Element parent, String name) {
            Element command = add(parent, name, null);
            add(command, "CmdID", String.valueOf(++cmdId));
            return command;
        }

        Element status(String msgRef, String cmdRef, String cmd, String targetRef, String sourceRef, int code) {
            Element status = command(body, "Status");
            add(status, "MsgRef", msgRef);
            add(status, "CmdRef", cmdRef);
            add(status, "Cmd", cmd);
            if (targetRef != null) add(status, "TargetRef", targetRef);
            if (sourceRef != null) add(status, "SourceRef", sourceRef);
            add(status, "Data", String.valueOf(code));
            return status;
        }

        /** The Results of a Get of the server's device information. */
        void devInf(String msgRef, Element get) {
            Element results = command(body, "Results");
            add(results, "MsgRef", msgRef);
            add(results, "CmdRef", text(get, "CmdID"));
            add(add(results, "Meta", null), "Type", "application/vnd.syncml-devinf+xml").setAttribute("xmlns", METINF);
            Element item = add(results, "Item", null);
            location(item, "Source", text(get, "Item", "Target", "LocURI"));
            Element devInf = add(add(item, "Data", null), "DevInf", null);
            devInf.setAttribute("xmlns", "syncml:devinf");
            add(devInf, "VerDTD", "1.2");
            add(devInf, "Man", "Cloud server stand-in");
            add(devInf, "Mod", "stubs/server");
            add(devInf, "SwV", SessionArea.SAPI_VERSION);
            add(devInf, "DevID", text(root, "SyncHdr", "Source", "LocURI"));
            add(devInf, "DevTyp", "server");
        }

        void send(Call call) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(bytes));
            } catch (javax.xml.transform.TransformerException e) {
                throw new IOException(e);
            }
            call.send(200, "application/vnd.syncml+xml", bytes.toByteArray());
        }
    }

    // The parts of a message, by their names without a prefix.

    private static String name(Node node) {
        return node.getNodeName().substring(node.getNodeName().indexOf(':') + 1);
    }

    /** The child elements of the given name (null: all). */
    private static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(name(node)))) elements.add((Element) node);
        }
        return elements;
    }

    private static Element child(Element parent, String name) {
        List<Element> elements = children(parent, name);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /** The trimmed text at the path below the element, or null. */
    private static String text(Element element, String... path) {
        for (String name : path) {
            element = element != null ? child(element, name) : null;
        }
        return element != null ? element.getTextContent().trim() : null;
    }
}
