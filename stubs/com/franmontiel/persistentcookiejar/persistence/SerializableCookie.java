/*
 * Stand-in for PersistentCookieJar's cookie codec (com.github.franmontiel:PersistentCookieJar),
 * which is not served here. encode writes every field of an OkHttp cookie to a hex string and
 * decode reads it back; the format is this stand-in's own. decode throws
 * IllegalArgumentException for a string that encode did not make.
 */
package com.franmontiel.persistentcookiejar.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import okhttp3.Cookie;

public class SerializableCookie {

    private static final int FORMAT_VERSION = 1;
    private static final long NOT_PERSISTENT = -1L;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public SerializableCookie() {
    }

    public String encode(Cookie cookie) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(FORMAT_VERSION);
            out.writeUTF(cookie.name());
            out.writeUTF(cookie.value());
            out.writeLong(cookie.persistent() ? cookie.expiresAt() : NOT_PERSISTENT);
            out.writeUTF(cookie.domain());
            out.writeUTF(cookie.path());
            out.writeBoolean(cookie.secure());
            out.writeBoolean(cookie.httpOnly());
            out.writeBoolean(cookie.hostOnly());
        } catch (IOException e) {
            throw new IllegalStateException("cannot encode cookie", e);
        }
        byte[] data = bytes.toByteArray();
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            hex[2 * i] = HEX[(data[i] >> 4) & 0xf];
            hex[2 * i + 1] = HEX[data[i] & 0xf];
        }
        return new String(hex);
    }

    public Cookie decode(String encodedCookie) {
        if (encodedCookie == null || encodedCookie.length() % 2 != 0) {
            throw new IllegalArgumentException("not an encoded cookie");
        }
        byte[] data = new byte[encodedCookie.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(encodedCookie.charAt(2 * i), 16);
            int low = Character.digit(encodedCookie.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not an encoded cookie");
            }
            data[i] = (byte) ((high << 4) | low);
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readByte() != FORMAT_VERSION) {
                throw new IllegalArgumentException("unknown cookie format");
            }
            Cookie.Builder builder = new Cookie.Builder()
                    .name(in.readUTF())
                    .value(in.readUTF());
            long expiresAt = in.readLong();
            if (expiresAt != NOT_PERSISTENT) {
                builder.expiresAt(expiresAt);
            }
            String domain = in.readUTF();
            builder.path(in.readUTF());
            if (in.readBoolean()) {
                builder.secure();
            }
            if (in.readBoolean()) {
                builder.httpOnly();
            }
            if (in.readBoolean()) {
                builder.hostOnlyDomain(domain);
            } else {
                builder.domain(domain);
            }
            return builder.build();
        } catch (IOException e) {
            // In this stub a truncated or garbled byte stream throws IllegalArgumentException,
            // unlike the library, whose decode catches the read failure and returns null.
            throw new IllegalArgumentException("not an encoded cookie", e);
        }
    }
}
