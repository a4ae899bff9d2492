/*
 * Holds one contact's fields and converts it to and from vCard text. fromVCard decodes the bytes
 * as UTF-8 and unfolds them into logical lines. parseLine then fills the fields property by
 * property, using splitValue and unescape for values and the type mappers to turn TYPE parameters
 * into ContactsContract codes. toVCard reverses this: it escapes values, rebuilds type parameters
 * with phoneTypeParams, and lets appendProperty switch a value to UTF-8 quoted-printable when it
 * needs it. The list getters return the live lists, so anything added through them also ends up in
 * the output.
 */
package com.gallavio.contacts.sync;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

import com.gallavio.common.pim.vcard.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A contact as it is exchanged with the server: its name, phone numbers, e-mail addresses,
 * postal addresses, organization, web sites, birthday, nickname and note. It is read from and
 * written to a vCard (2.1 or 3.0 in, 2.1 out); phone, e-mail and address types use the codes of
 * ContactsContract.
 */
public class ContactItem {

    /** A typed value: a phone number, an e-mail address or a web site. */
    public static class Field {
        /**
         * A ContactsContract type code for the kind of value, for example Phone.TYPE_MOBILE for a
         * phone or Email.TYPE_WORK for an e-mail address.
         */
        public final int type;
        /**
         * Holds the text after unescape and quoted-printable decoding, not the raw vCard form.
         */
        public final String value;

        public Field(int type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    /** A postal address, split as in the ADR property of a vCard. */
    public static class Address {
        /**
         * A StructuredPostal type code; only TYPE_WORK and TYPE_HOME get a parameter when written,
         * and every other code is written without one.
         */
        public final int type;
        /**
         * Each part is null when it was empty or missing in the ADR value; toVCard writes null
         * parts as empty slots.
         */
        public String poBox;
        public String extended;
        public String street;
        public String city;
        public String region;
        public String postalCode;
        public String country;

        public Address(int type) {
            this.type = type;
        }
    }

    private String displayName;
    private String familyName;
    private String givenName;
    private String middleName;
    private String prefix;
    private String suffix;
    private String nickname;
    private String company;
    private String department;
    private String jobTitle;
    private String note;
    /**
     * Kept as the trimmed BDAY text with no date check, and written back unchanged.
     */
    private String birthday;
    /**
     * These lists keep insertion order and keep duplicates; toVCard writes them in that order.
     */
    private final List<Field> phones = new ArrayList<Field>();
    private final List<Field> emails = new ArrayList<Field>();
    private final List<Field> websites = new ArrayList<Field>();
    private final List<Address> addresses = new ArrayList<Address>();

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getFamilyName() { return familyName; }
    public void setFamilyName(String familyName) { this.familyName = familyName; }
    public String getGivenName() { return givenName; }
    public void setGivenName(String givenName) { this.givenName = givenName; }
    public String getMiddleName() { return middleName; }
    public void setMiddleName(String middleName) { this.middleName = middleName; }
    public String getPrefix() { return prefix; }
    public void setPrefix(String prefix) { this.prefix = prefix; }
    public String getSuffix() { return suffix; }
    public void setSuffix(String suffix) { this.suffix = suffix; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }
    public String getDepartment() { return department; }
    public void setDepartment(String department) { this.department = department; }
    public String getJobTitle() { return jobTitle; }
    public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }

    /**
     * @return the birthday as yyyy-MM-dd (or --MM-dd without a year), or null
     */
    public String getBirthday() { return birthday; }
    public void setBirthday(String birthday) { this.birthday = birthday; }

    public List<Field> getPhones() { return phones; }
    public List<Field> getEmails() { return emails; }
    public List<Field> getWebsites() { return websites; }
    public List<Address> getAddresses() { return addresses; }

    public void addPhone(int type, String number) { phones.add(new Field(type, number)); }
    public void addEmail(int type, String address) { emails.add(new Field(type, address)); }
    public void addWebsite(int type, String url) { websites.add(new Field(type, url)); }
    public void addAddress(Address address) { addresses.add(address); }

    /**
     * Whether the structured name has any part.
     */
    public boolean hasName() {
        // The display name is not checked, so a contact with only an FN line has no name here.
        return notEmpty(familyName) || notEmpty(givenName) || notEmpty(middleName)
                || notEmpty(prefix) || notEmpty(suffix);
    }

    // ------------------------------------------------------------------ vCard parsing

    /**
     * Reads a contact from a vCard. Properties it does not know are skipped.
     *
     * @throws ParseException when the data holds no vCard
     */
    public static ContactItem fromVCard(byte[] vcard) throws ParseException {
        String text;
        try {
            // The whole input is decoded as UTF-8 first; a CHARSET parameter affects only the
            // bytes written as quoted-printable escapes.
            text = new String(vcard, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ParseException(e.toString());
        }
        List<String> lines = unfold(text);
        // Empty input unfolds to no lines (the single empty piece is dropped), so it fails here as
        // "Not a vCard". BEGIN, VERSION and END lines match no property in parseLine and are
        // skipped.
        if (lines.isEmpty() || !lines.get(0).trim().equalsIgnoreCase("BEGIN:VCARD")) {
            throw new ParseException("Not a vCard");
        }
        ContactItem contact = new ContactItem();
        for (String line : lines) {
            contact.parseLine(line);
        }
        return contact;
    }

    /**
     * Joins folded lines (a line break followed by a space or tab) and quoted-printable soft
     * line breaks (a line ending with '=').
     */
    private static List<String> unfold(String text) {
        List<String> lines = new ArrayList<String>();
        // Any of the three line-ending styles splits lines; String.split drops trailing empty
        // pieces.
        String[] raw = text.split("\r\n|\n|\r");
        StringBuilder current = null;
        boolean softBreak = false;
        for (String line : raw) {
            // A raw line continues the current one after a quoted-printable soft break, or when it
            // starts with a space or tab; only that one fold character is removed.
            if (current != null && (softBreak || line.startsWith(" ") || line.startsWith("\t"))) {
                current.append(softBreak ? line : line.substring(1));
            } else {
                if (current != null) {
                    lines.add(current.toString());
                }
                current = new StringBuilder(line);
            }
            // The test looks for QUOTED-PRINTABLE anywhere in the joined line. For example,
            // "NOTE;ENCODING=QUOTED-PRINTABLE:Hel=" followed by "lo" loses the '=' and joins into
            // "...:Hello".
            softBreak = current.toString().toUpperCase(Locale.US).contains("QUOTED-PRINTABLE")
                    && line.endsWith("=");
            if (softBreak) {
                current.setLength(current.length() - 1);
            }
        }
        // Blank lines inside the text are kept as empty lines, which parseLine skips because they
        // have no colon.
        if (current != null && current.length() > 0) {
            lines.add(current.toString());
        }
        return lines;
    }

    private void parseLine(String line) throws ParseException {
        int colon = line.indexOf(':');
        // A line with no colon, or one that starts with a colon, has no property name and is
        // ignored.
        if (colon <= 0) {
            return;
        }
        // Only the first colon separates the name from the value, so colons inside the value are
        // kept.
        String[] nameAndParams = line.substring(0, colon).split(";");
        String name = nameAndParams[0].toUpperCase(Locale.US);
        int dot = name.indexOf('.');
        if (dot >= 0) {
            // A group prefix such as item1.TEL
            name = name.substring(dot + 1);
        }
        List<String> types = new ArrayList<String>();
        boolean quotedPrintable = false;
        String charset = "UTF-8";
        for (int i = 1; i < nameAndParams.length; i++) {
            String param = nameAndParams[i].toUpperCase(Locale.US);
            // An ENCODING parameter also clears the flag when it names another encoding. The
            // CHARSET value keeps its case, and bare 2.1 parameters such as WORK or VOICE are
            // collected as types.
            if (param.startsWith("ENCODING=")) {
                quotedPrintable = param.endsWith("QUOTED-PRINTABLE");
            } else if (param.equals("QUOTED-PRINTABLE")) {
                quotedPrintable = true;
            } else if (param.startsWith("CHARSET=")) {
                charset = nameAndParams[i].substring("CHARSET=".length());
            } else if (param.startsWith("TYPE=")) {
                // A list such as TYPE=WORK,VOICE adds two types.
                for (String type : param.substring("TYPE=".length()).split(",")) {
                    types.add(type);
                }
            } else {
                types.add(param);
            }
        }
        String value = line.substring(colon + 1);
        // Decoding comes before unescape, so backslash escapes in quoted-printable text are
        // handled on the decoded characters.
        if (quotedPrintable) {
            value = decodeQuotedPrintable(value, charset);
        }

        // Single-valued properties overwrite, so the last occurrence wins; TEL, EMAIL, URL and ADR
        // append a new entry each time.
        if ("FN".equals(name)) {
            displayName = unescape(value);
        } else if ("N".equals(name)) {
            // For example, "Doe;John;;Dr.;" gives family "Doe", given "John", middle null, prefix
            // "Dr." and suffix null.
            String[] parts = splitValue(value, 5);
            familyName = parts[0];
            givenName = parts[1];
            middleName = parts[2];
            prefix = parts[3];
            suffix = parts[4];
        } else if ("NICKNAME".equals(name)) {
            nickname = unescape(value);
        } else if ("TEL".equals(name)) {
            addPhone(toPhoneType(types), unescape(value));
        } else if ("EMAIL".equals(name)) {
            addEmail(toEmailType(types), unescape(value));
        } else if ("URL".equals(name)) {
            // WORK is checked before HOME, so a URL carrying both types becomes TYPE_WORK.
            addWebsite(types.contains("WORK") ? Website.TYPE_WORK : types.contains("HOME") ? Website.TYPE_HOME : Website.TYPE_OTHER,
                    unescape(value));
        } else if ("ADR".equals(name)) {
            String[] parts = splitValue(value, 7);
            Address address = new Address(types.contains("WORK") ? StructuredPostal.TYPE_WORK
                    : types.contains("HOME") ? StructuredPostal.TYPE_HOME : StructuredPostal.TYPE_OTHER);
            address.poBox = parts[0];
            address.extended = parts[1];
            address.street = parts[2];
            address.city = parts[3];
            address.region = parts[4];
            address.postalCode = parts[5];
            address.country = parts[6];
            addAddress(address);
        } else if ("ORG".equals(name)) {
            String[] parts = splitValue(value, 2);
            company = parts[0];
            department = parts[1];
        } else if ("TITLE".equals(name)) {
            jobTitle = unescape(value);
        } else if ("NOTE".equals(name)) {
            note = unescape(value);
        } else if ("BDAY".equals(name)) {
            // BDAY is only trimmed, not unescaped.
            birthday = value.trim();
        }
    }

    /**
     * The order of the checks decides mixed types. "CELL;WORK" gives mobile. FAX with HOME gives
     * home fax, and any other fax gives work fax. PREF counts only when nothing else matched, so
     * [VOICE, PREF] gives TYPE_MAIN. VOICE and unknown types alone fall to TYPE_OTHER.
     */
    private static int toPhoneType(List<String> types) {
        boolean fax = types.contains("FAX");
        if (types.contains("CELL")) {
            return Phone.TYPE_MOBILE;
        } else if (fax && types.contains("HOME")) {
            return Phone.TYPE_FAX_HOME;
        } else if (fax) {
            return Phone.TYPE_FAX_WORK;
        } else if (types.contains("PAGER")) {
            return Phone.TYPE_PAGER;
        } else if (types.contains("CAR")) {
            return Phone.TYPE_CAR;
        } else if (types.contains("WORK")) {
            return Phone.TYPE_WORK;
        } else if (types.contains("HOME")) {
            return Phone.TYPE_HOME;
        } else if (types.contains("PREF")) {
            return Phone.TYPE_MAIN;
        }
        return Phone.TYPE_OTHER;
    }

    /**
     * The INTERNET parameter is ignored; WORK wins over HOME.
     */
    private static int toEmailType(List<String> types) {
        if (types.contains("WORK")) {
            return Email.TYPE_WORK;
        } else if (types.contains("HOME")) {
            return Email.TYPE_HOME;
        }
        return Email.TYPE_OTHER;
    }

    /**
     * Splits a structured value at the semicolons that are not escaped, always giving count parts
     * (null for the missing or empty ones).
     */
    private static String[] splitValue(String value, int count) {
        // The loop stops once count parts are filled, so extra fields are dropped. For example,
        // "A;B;C" with count 2 yields [A, B] and C is never read.
        String[] parts = new String[count];
        StringBuilder part = new StringBuilder();
        int index = 0;
        for (int i = 0; i < value.length() && index < count; i++) {
            char c = value.charAt(i);
            // An escaped character is kept with its backslash so an escaped ';' does not split the
            // value; unescape removes the backslash afterwards.
            if (c == '\\' && i + 1 < value.length()) {
                part.append(c).append(value.charAt(++i));
            } else if (c == ';') {
                parts[index++] = emptyToNull(unescape(part.toString()));
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        // The text after the last separator fills the next slot, and slots after it stay null, so
        // ORG "Acme" gives [Acme, null].
        if (index < count) {
            parts[index] = emptyToNull(unescape(part.toString()));
        }
        return parts;
    }

    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                // "\n" and "\N" become a line break; any other escaped character is kept as
                // itself. A lone trailing backslash is copied as it is.
                sb.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String decodeQuotedPrintable(String value, String charset) throws ParseException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // '=' needs two characters after it to be decoded. For "=41" this gives byte 0x41,
            // while in "A=4" the '=' is copied literally. Non-hex digits make the parse fail.
            if (c == '=' && i + 2 < value.length()) {
                try {
                    bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid quoted-printable value: " + value);
                }
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        try {
            // The collected bytes are read with the declared charset; an unknown charset name
            // becomes a ParseException.
            return new String(bytes.toByteArray(), charset);
        } catch (UnsupportedEncodingException e) {
            throw new ParseException("Unsupported charset " + charset);
        }
    }

    // ------------------------------------------------------------------ vCard formatting

    /**
     * Writes the contact as a vCard 2.1. Values with characters outside ASCII or line breaks are
     * written as UTF-8 quoted-printable.
     */
    public byte[] toVCard() {
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        // N is always written, even as ";;;;" when the contact has no name parts, because escape
        // turns null into an empty string.
        appendProperty(sb, "N", escape(familyName) + ";" + escape(givenName) + ";" + escape(middleName)
                + ";" + escape(prefix) + ";" + escape(suffix));
        if (notEmpty(displayName)) {
            appendProperty(sb, "FN", escape(displayName));
        }
        if (notEmpty(nickname)) {
            appendProperty(sb, "NICKNAME", escape(nickname));
        }
        for (Field phone : phones) {
            appendProperty(sb, "TEL" + phoneTypeParams(phone.type), escape(phone.value));
        }
        for (Field email : emails) {
            // Every e-mail is marked INTERNET; only work and home types add a further parameter.
            String type = email.type == Email.TYPE_WORK ? ";WORK" : email.type == Email.TYPE_HOME ? ";HOME" : "";
            appendProperty(sb, "EMAIL;INTERNET" + type, escape(email.value));
        }
        for (Address address : addresses) {
            String type = address.type == StructuredPostal.TYPE_WORK ? ";WORK"
                    : address.type == StructuredPostal.TYPE_HOME ? ";HOME" : "";
            appendProperty(sb, "ADR" + type, escape(address.poBox) + ";" + escape(address.extended) + ";"
                    + escape(address.street) + ";" + escape(address.city) + ";" + escape(address.region) + ";"
                    + escape(address.postalCode) + ";" + escape(address.country));
        }
        if (notEmpty(company) || notEmpty(department)) {
            appendProperty(sb, "ORG", escape(company) + ";" + escape(department));
        }
        if (notEmpty(jobTitle)) {
            appendProperty(sb, "TITLE", escape(jobTitle));
        }
        for (Field website : websites) {
            // Unlike the other values, URLs are written without escape.
            appendProperty(sb, "URL" + (website.type == Website.TYPE_WORK ? ";WORK" : website.type == Website.TYPE_HOME ? ";HOME" : ""),
                    website.value);
        }
        if (notEmpty(birthday)) {
            appendProperty(sb, "BDAY", birthday);
        }
        if (notEmpty(note)) {
            appendProperty(sb, "NOTE", escape(note));
        }
        sb.append("END:VCARD\r\n");
        try {
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available
            throw new IllegalStateException(e);
        }
    }

    /**
     * This is the inverse of toPhoneType for the codes listed. TYPE_HOME writes ";VOICE;HOME",
     * which reads back as TYPE_HOME. TYPE_MAIN writes ";VOICE;PREF", which reads back as
     * TYPE_MAIN. Any other code writes ";VOICE" and reads back as TYPE_OTHER.
     */
    private static String phoneTypeParams(int type) {
        switch (type) {
            case Phone.TYPE_MOBILE: return ";CELL";
            case Phone.TYPE_HOME: return ";VOICE;HOME";
            case Phone.TYPE_WORK: return ";VOICE;WORK";
            case Phone.TYPE_FAX_HOME: return ";FAX;HOME";
            case Phone.TYPE_FAX_WORK: return ";FAX;WORK";
            case Phone.TYPE_PAGER: return ";PAGER";
            case Phone.TYPE_CAR: return ";CAR";
            case Phone.TYPE_MAIN: return ";VOICE;PREF";
            default: return ";VOICE";
        }
    }

    /**
     * The value arrives already escaped. The quoted-printable form declares CHARSET=UTF-8 so that
     * fromVCard decodes its bytes as UTF-8.
     */
    private static void appendProperty(StringBuilder sb, String nameAndParams, String value) {
        if (needsQuotedPrintable(value)) {
            sb.append(nameAndParams).append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:")
              .append(encodeQuotedPrintable(value)).append("\r\n");
        } else {
            sb.append(nameAndParams).append(':').append(value).append("\r\n");
        }
    }

    private static boolean needsQuotedPrintable(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // DEL, every non-ASCII character and any CR or LF trigger encoding; tabs and other
            // control characters below 127 do not.
            if (c > 126 || c == '\r' || c == '\n') {
                return true;
            }
        }
        return false;
    }

    /**
     * Printable ASCII other than '=' and the space character are copied as they are; every other
     * byte becomes =XX in upper-case hex. For example, 'é' gives "=C3=A9" and a line break gives
     * "=0A". No soft line breaks are added, so each value stays on one line.
     */
    private static String encodeQuotedPrintable(String value) {
        StringBuilder sb = new StringBuilder();
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        for (byte b : bytes) {
            int c = b & 0xff;
            if (c >= 33 && c <= 126 && c != '=') {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append(' ');
            } else {
                sb.append('=').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                  .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }

    /**
     * Null becomes an empty string, so missing parts of N, ADR and ORG keep their slots.
     * Backslashes are doubled first so the added escapes are not doubled again. Line breaks are
     * left to quoted-printable.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace(";", "\\;");
    }

    private static String emptyToNull(String value) {
        return value == null || value.length() == 0 ? null : value;
    }

    private static boolean notEmpty(String value) {
        return value != null && value.length() > 0;
    }
}
