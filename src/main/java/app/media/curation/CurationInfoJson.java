/*
 * Converts curation data between CurationInfo objects and JSON in both directions, with photos and
 * videos stored under different keys. toJson and toJsonString build a JSONObject with version,
 * score and a constant isnonpersonal flag. For photos they add face score, sharpness and
 * signature; for every other type they add a scenesscores array built by sceneScoreToJson.
 * fromJsonString and fromJson read that shape back, and choose the photo layout only when the
 * media type string is "picture". Each method catches any exception, logs it and returns an empty
 * value instead of throwing.
 */
package app.media.curation;

import com.gallavio.functional.OptionalValue;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.AppLogger;
import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Signature;
import com.altarel.realtimes.VideoSegmentScore;

public class CurationInfoJson {

    public static OptionalValue<JSONObject> toJson(CurationInfo curationInfo, MediaType mediaType) {
        // A null input gives an empty result without logging, unlike a formatting failure.
        if (curationInfo == null) {
            return OptionalValue.empty();
        } else {
            try {
                JSONObject json = new JSONObject();

                json.put("version", (Object) curationInfo.getVersion());
                // This is always written as false here, while fromJson reads the flag back from
                // whatever the stored text holds.
                json.put("isnonpersonal", false);
                json.put("score", Float.valueOf(curationInfo.getScore()));
                // Only PHOTO takes this branch; VIDEO and any other type, including null, are
                // written with scene scores instead.
                if (MediaType.PHOTO.equals(mediaType)) {
                    json.put("facesscore", Float.valueOf(curationInfo.getFacesScore()));
                    json.put("sharpness", Float.valueOf(curationInfo.getSharpness()));
                    // When there is no signature the key is left out, and fromJson's picture
                    // branch reads it with getString, so such text parses back to an empty result.
                    if (curationInfo.getSignature() != null) {
                        json.put("signature", (Object) curationInfo.getSignature().getCompactString());
                    }

                } else {
                    JSONArray sceneScores = new JSONArray();
                    // A scene that fails to format is skipped, so the array can be shorter than
                    // getSceneScores(); three scenes with one failure give two entries.
                    for (VideoSegmentScore scene : curationInfo.getSceneScores()) {
                        sceneScoreToJson(scene)
                                .ifPresent(o -> sceneScores.append(o));
                    }
                    json.put("scenesscores", sceneScores);

                }

                return OptionalValue.of(json);
            } catch(Exception e) {
                AppLogger.error("CurationInfoFactory", () -> "Failed to format curation json", e);
                return OptionalValue.empty();
            }
        }
    }

    public static OptionalValue<String> toJsonString(CurationInfo curationInfo, MediaType mediaType) {
        OptionalValue<JSONObject> json = toJson(curationInfo, mediaType);
        // The object is turned into text only when toJson produced one, so null input or a
        // formatting failure stays empty.
        return json.isPresent() ? OptionalValue.of(json.get().toString()) : OptionalValue.empty();
    }

    public static OptionalValue<JSONObject> sceneScoreToJson(VideoSegmentScore sceneScoreInfo){
        try {
            JSONObject json = new JSONObject();
            json.put("starttime", sceneScoreInfo.getStartTime());
            json.put("duration", sceneScoreInfo.getDuration());
            json.put("score", Float.valueOf(sceneScoreInfo.getScore()));
            // The version is written for each scene, but fromJson does not read it back when it
            // rebuilds segments.
            json.put("version", (Object) sceneScoreInfo.getVersion());
            return OptionalValue.of(json);
        } catch (Exception e) {
            AppLogger.error("CurationInfoFactory",
                    () -> "Failed to format curation json object",
                    e);
            return OptionalValue.empty();
        }
    }

    public static OptionalValue<CurationInfo> fromJsonString(String jsonText, String mediaType) {
        try {
            // Text that is not valid JSON throws in the JSONObject constructor and is logged here;
            // errors inside fromJson are caught there instead.
            return fromJson(new JSONObject(jsonText), mediaType);
        } catch (Exception e) {
            AppLogger.error("CurationInfoFactory",
                    () -> "Failed to parse curation json",
                    e);
            return OptionalValue.empty();
        }
    }

    public static OptionalValue<CurationInfo> fromJson(JSONObject json, String mediaType) {
        try {
            // The type is compared as a raw string, so only exactly "picture" selects the photo
            // layout, and "video", "photo" or null all take the scene branch.
            if ("picture".equals(mediaType)) {
                return OptionalValue.of(new CurationInfo(
                        new Signature(json.getString("signature")),
                        Float.parseFloat(json.getString("score")),
                        Float.parseFloat(json.getString("sharpness")),
                        Float.parseFloat(json.getString("facesscore")),
                        json.getString("version"),
                        json.getBoolean("isnonpersonal")
                ));

            } else {
                // This stays null when the scenesscores key is missing or is not an array, and
                // that null is passed to the CurationInfo constructor as is.
                VideoSegmentScore [] scenes = null;
                JSONArray jsonScenes = json.optJSONArray("scenesscores");
                if (jsonScenes != null) {
                    scenes = new VideoSegmentScore[jsonScenes.length()];
                    for (int i = 0; i < jsonScenes.length(); i++) {
                        JSONObject jsonSegment = jsonScenes.getJSONObject(i);
                        scenes[i] = new VideoSegmentScore(
                                Long.parseLong(jsonSegment.getString("starttime")),
                                Long.parseLong(jsonSegment.getString("duration")),
                                Float.parseFloat(jsonSegment.getString("score"))
                        );
                    }
                }
                return OptionalValue.of(new CurationInfo(
                        Float.parseFloat(json.getString("score")),
                        scenes,
                        json.getString("version"),
                        json.getBoolean("isnonpersonal")
                ));
            }
        } catch(Exception e) {
            AppLogger.error("CurationInfoFactory",
                    () -> "Failed to format curation info",
                    e);
            return OptionalValue.empty();
        }

    }

}
