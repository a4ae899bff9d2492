/*
 * Converts a DevInf to the SyncML device-information XML and back. toXml builds the text by hand.
 * Each non-null field becomes an escaped element in a fixed order, each true flag becomes an empty
 * element, and the caller can splice in ready-made DataStore markup. deserialize parses text with
 * the parser from newDocumentBuilder, and fromElement copies the recognized child elements back
 * into a new DevInf. SyncMLProcess also uses the static helpers localName, escape and
 * newDocumentBuilder, and calls toXml directly when it needs to add its data store.
 */
package com.gallavio.contacts.syncml.spds;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import framework.base.client.syncml.devinf.DevInf;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Writes a DevInf as the DevInf element of SyncML (syncml:devinf) and reads it back.
 */
public class DevInfSerializer {

    private static final String NAMESPACE = "syncml:devinf";

    /**
     * Passes no data stores, so the text holds only the device fields and flags. A DevInf read
     * back from it has no data-store information.
     */
    public String serialize(DevInf devInf) {
        return toXml(devInf, null);
    }

    /**
     * @param dataStores the DataStore elements to put in, or null for none
     */
    String toXml(DevInf devInf, String dataStores) {
        // The elements come out in the order of the calls below. fromElement matches them by name,
        // so it does not depend on that order.
        StringBuilder sb = new StringBuilder();
        sb.append("<DevInf xmlns='").append(NAMESPACE).append("'>");
        appendElement(sb, "VerDTD", devInf.getVerDTD());
        appendElement(sb, "Man", devInf.getMan());
        appendElement(sb, "Mod", devInf.getMod());
        appendElement(sb, "OEM", devInf.getOEM());
        appendElement(sb, "FwV", devInf.getFwV());
        appendElement(sb, "SwV", devInf.getSwV());
        appendElement(sb, "HwV", devInf.getHwV());
        appendElement(sb, "DevID", devInf.getDevID());
        appendElement(sb, "DevTyp", devInf.getDevTyp());
        // A flag is written only when it is true, as an empty element. fromElement sets the flag
        // to true when the element is present and leaves it at the DevInf default otherwise.
        if (devInf.isUTC()) {
            sb.append("<UTC/>");
        }
        if (devInf.isSupportLargeObjs()) {
            sb.append("<SupportLargeObjs/>");
        }
        if (devInf.isSupportNumberOfChanges()) {
            sb.append("<SupportNumberOfChanges/>");
        }
        // Appended as given, without escaping, so the caller must pass well-formed XML.
        if (dataStores != null) {
            sb.append(dataStores);
        }
        sb.append("</DevInf>");
        return sb.toString();
    }

    /**
     * @throws Exception when the text is not a DevInf element
     */
    public DevInf deserialize(String xml) throws Exception {
        // The string is encoded as UTF-8 bytes before parsing, so its own XML declaration, if any,
        // is read against those bytes.
        Document doc = newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        return fromElement(doc.getDocumentElement());
    }

    /**
     * A parser that expands no entity and resolves every external one to nothing.
     */
    static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        // The factory keeps its defaults apart from entity expansion. It is not set to be
        // namespace aware, which is why names are compared through localName.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Every external entity the parser asks for is answered with empty input, so nothing
        // outside the text is read.
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return builder;
    }

    DevInf fromElement(Element element) {
        // Only the name without its prefix is checked, so both "DevInf" and "devinf:DevInf" are
        // accepted.
        if (!"DevInf".equals(localName(element))) {
            throw new IllegalArgumentException("Not a DevInf element: " + element.getNodeName());
        }
        DevInf devInf = new DevInf();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Whitespace text, comments and other non-element nodes between the fields are
            // skipped.
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = localName(child);
            // The trimmed text of the element is taken. For the three flag elements it is read but
            // not used.
            String value = child.getTextContent().trim();
            if ("VerDTD".equals(name)) {
                devInf.setVerDTD(value);
            } else if ("Man".equals(name)) {
                devInf.setMan(value);
            } else if ("Mod".equals(name)) {
                devInf.setMod(value);
            } else if ("OEM".equals(name)) {
                devInf.setOEM(value);
            } else if ("FwV".equals(name)) {
                devInf.setFwV(value);
            } else if ("SwV".equals(name)) {
                devInf.setSwV(value);
            } else if ("HwV".equals(name)) {
                devInf.setHwV(value);
            } else if ("DevID".equals(name)) {
                devInf.setDevID(value);
            } else if ("DevTyp".equals(name)) {
                devInf.setDevTyp(value);
            } else if ("UTC".equals(name)) {
                devInf.setUTC(true);
            } else if ("SupportLargeObjs".equals(name)) {
                devInf.setSupportLargeObjs(true);
            } else if ("SupportNumberOfChanges".equals(name)) {
                // Any other element, such as a DataStore, is left out of the result.
                devInf.setSupportNumberOfChanges(true);
            }
        }
        return devInf;
    }

    /**
     * The name of an element without its prefix, whether or not the parser was namespace aware.
     */
    static String localName(Node node) {
        // getLocalName can be null when the parser was not namespace aware. In that case the node
        // name, prefix included, is used, and the part after the colon is kept, so "d:Man" gives
        // "Man".
        String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    static void appendElement(StringBuilder sb, String name, String value) {
        // A null field writes no element at all, so after a round trip it stays null.
        if (value == null) {
            return;
        }
        sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    /**
     * Replaces the five XML special characters with entities and copies every other character as
     * it is. For example, "A&B <x>" becomes "A&amp;B &lt;x&gt;".
     */
    static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
