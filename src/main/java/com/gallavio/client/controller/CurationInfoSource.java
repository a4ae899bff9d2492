/*
 * Stores and reads a per-item curation string as a client property. It is Base64-encoded on write
 * and decoded on read. The interface lets a caller supply curation info for a storage record, and
 * the nested utility does the encoding round trip through MediaMetadataUtils under the
 * CURATION_INFO key.
 */
package com.gallavio.client.controller;

import app.core.encoding.Base64Codec;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.functional.OptionalValue;
import com.gallavio.upload.model.SupportedClientProperty;

public interface CurationInfoSource {

    OptionalValue<String> getCurationInfo(StorageRecord item);

    class CurationInfoUtil {

        public static void storeCurationInfo(Long itemId, Table table, String curationInfo) {
            // getBytes() here and new String(...) in decodeCurationInfo both use the platform
            // default charset, so the round trip depends on that charset being the same on both
            // sides.
            final String encodedInfo = Base64Codec.encode(curationInfo.getBytes(), false);
            MediaMetadataUtils.updateClientProperty(itemId, table, SupportedClientProperty.CURATION_INFO, encodedInfo);
        }

        public static OptionalValue<String> readCurationInfo(StorageRecord item) {
            final OptionalValue<String> curationInfoProp = MediaMetadataUtils.getClientProperty(item, SupportedClientProperty.CURATION_INFO);
            if (curationInfoProp.isPresent()) {
                return decodeCurationInfo(curationInfoProp.get());
            }
            return OptionalValue.empty();
        }

        public static OptionalValue<String> decodeCurationInfo(String encodedCurationInfo) {
            // A null stored value yields an empty result instead of a decode call; an absent
            // property is already handled in readCurationInfo.
            if (encodedCurationInfo == null) {
                return OptionalValue.empty();
            }
            return OptionalValue.of(new String(Base64Codec.decode(encodedCurationInfo)));
        }
    }

}
