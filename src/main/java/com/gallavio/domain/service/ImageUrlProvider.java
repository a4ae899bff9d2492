/*
 * Builds thumbnail download URLs from the configured browser URL, an item id, a size code and an
 * optional fingerprint. getUrl uses the large size with no fingerprint, and getSmallUrl and
 * getLargeUrl differ only in the TYPE they pass. All three public methods end in buildUrl, which
 * reads the browser URL from the Configuration on every call.
 */
package com.gallavio.domain.service;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.StringUtils;

public class ImageUrlProvider implements ImageUrlSource {

    private Configuration configuration;

    public ImageUrlProvider(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String getUrl(String id) {
        return getLargeUrl(id, null);
    }

    @Override
    public String getSmallUrl(String id, String fingerprint) {
        return buildUrl(id, fingerprint, ImageUrlProvider.TYPE.small);
    }

    @Override
    public String getLargeUrl(String id, String fingerprint) {
        return buildUrl(id, fingerprint, ImageUrlProvider.TYPE.large);
    }

    private String buildUrl(String id, String fingerprint, ImageUrlProvider.TYPE type) {
        String baseUrl = StringUtils.nullToEmpty(configuration.getBrowserUrl());
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }

        // The fingerprint parameter is added only when isNotBlank accepts it. For example, id 42,
        // size small and fingerprint abc end in "&fdoid=42&type=s&fingerprint=abc", while a null
        // fingerprint stops after "type=s".
        if (StringUtils.isNotBlank(fingerprint)) {
            return String.format("%ssapi/download/thumbnail?action=get&fdoid=%s&type=%s&fingerprint=%s", baseUrl, id, type.toString(), fingerprint);
        } else {
            return String.format("%ssapi/download/thumbnail?action=get&fdoid=%s&type=%s", baseUrl, id, type.toString());
        }
    }

    /**
     * toString is overridden so that each %s in buildUrl writes the short code "s" or "l" rather
     * than the constant name.
     */
    private enum TYPE {
        small("s"),
        large("l");

        private String type;

        private TYPE(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }
}
