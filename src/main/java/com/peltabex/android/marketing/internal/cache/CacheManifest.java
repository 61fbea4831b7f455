/*
 * Stores the cache's asset list as JSON: an object holding a "version" number and an "assets"
 * array of per-asset objects. deserializeManifest streams the input with JsonReader and hands each
 * array element to readAsset, which checks the required fields. serializeManifest builds the same
 * shape with org.json, so both sides must agree on the field names. A version other than
 * MANIFEST_VERSION raises ManifestException, and a manifest with no version field yields an empty
 * list.
 */
package com.peltabex.android.marketing.internal.cache;

import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CacheManifest {

    private static int MANIFEST_VERSION = 1;

    static class ManifestException extends Exception {

        ManifestException(String message) {
            super(message);
        }

        ManifestException(Exception e) {
            super(e);
        }
    }

    private Asset readAsset(JsonReader reader) throws ManifestException, IOException {
        Asset asset;
        String id = null;
        String file = null;
        // The -2 and -1 starting values mark fields as missing, so the check after the loop
        // rejects an asset that has no ttl or filesize; -1 (TTL_NEVER_EXPIRE) and 0 are valid ttl
        // values.
        long ttl = -2;
        long fileSize = -1;
        // Timestamps are optional and stay null when their keys are absent.
        Long downloadTimestamp = null;
        Long localTimeUpdated = null;
        Long lastDisplayedTimestamp = null;
        Asset.NullProofHashSet<String> serveIds = new Asset.NullProofHashSet<>();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("id")) {
                    id = reader.nextString();
                } else if (name.equals("ttl")) {
                    ttl = reader.nextLong();
                } else if (name.equals("file")) {
                    file = reader.nextString();
                } else if (name.equals("filesize")) {
                    fileSize = reader.nextLong();
                } else if (name.equals("downloadTimestamp")) {
                    downloadTimestamp = reader.nextLong();
                } else if (name.equals("lastUpdateTimestamp")) {
                    localTimeUpdated = reader.nextLong();
                } else if (name.equals("lastDisplayedTimestamp")) {
                    lastDisplayedTimestamp = reader.nextLong();
                } else if (name.equals("serveIds")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        serveIds.add(reader.nextString());
                    }
                    reader.endArray();
                } else {
                    // Any unrecognised key fails the whole manifest, so a field added to
                    // serializeManifest needs a matching branch here or saved manifests can no
                    // longer be read.
                    throw new ManifestException("An unexpected field was found in the cache manifest");
                }
            }
            reader.endObject();
            // Example: {"id":"0abc","file":"x","filesize":10} has no ttl, so ttl stays -2 and this
            // throws.
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(file) || ttl <= -2 || fileSize < 0) {
                throw new ManifestException("Invalid cache manifest.  id=" + id + " file=" + file + " ttl=" + ttl + " fileSize="
                                                    + fileSize);
            }
            asset = new Asset(id, ttl, file, fileSize, downloadTimestamp, localTimeUpdated, lastDisplayedTimestamp, serveIds);

        } catch (IllegalStateException e) {
            throw new ManifestException(e);
        }
        return asset;
    }

    /**
     * Make an AssetList from the stored manifest
     *
     * @param in InputStream of the manifest file
     * @return AssetList from stored manifest, empty if the manifest has no version
     */
    AssetList deserializeManifest(InputStream in) throws ManifestException, IOException {
        AssetList list = new AssetList();
        boolean manifestOK = false;
        // The stream is not closed here; the caller that opened it closes it.
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("version")) {
                int version = reader.nextInt();
                // A mismatched version throws instead of returning an empty list, so the caller
                // treats it as a load failure.
                if (version != MANIFEST_VERSION) {
                    throw new ManifestException("Cache manifest version mismatch. expected: "
                                                        + MANIFEST_VERSION + " found: " + version);
                }
                manifestOK = true;
            } else if (name.equals("assets")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Asset asset = readAsset(reader);
                    list.put(asset.id, asset);
                }
                reader.endArray();
            }
        }
        // Because the check runs after the whole object is read, "version" may come before or
        // after "assets".
        if (manifestOK) {
            return list;
        } else {
            return new AssetList();
        }
    }

    /**
     * Make a String from AssetList to write to the manifest file
     *
     * @param assetList Current assets in cache
     * @return String for MANIFEST_FILE
     */
    String serializeManifest(AssetList assetList) throws JSONException {
        JSONObject top = new JSONObject();
        top.put("version", MANIFEST_VERSION);
        JSONArray assets = new JSONArray();
        for (String id : assetList.keySet()) {
            Asset asset = assetList.get(id);
            JSONObject assetObject = new JSONObject();
            assetObject.put("id", id);
            assetObject.put("ttl", asset.ttl);
            assetObject.put("file", asset.file);
            assetObject.put("filesize", asset.fileSize);
            // A null or empty set is written as an empty array, so readAsset always finds an array
            // to read.
            if (asset.serveIds != null && asset.serveIds.size() > 0) {
                assetObject.put("serveIds", new JSONArray(asset.serveIds));
            } else {
                assetObject.put("serveIds", new JSONArray());
            }
            // JSONObject.put with a null value drops the key, so a null timestamp is left out and
            // reads back as null.
            assetObject.put("downloadTimestamp", asset.downloadTimestamp);
            assetObject.put("lastUpdateTimestamp", asset.lastUpdateTimestamp);
            assetObject.put("lastDisplayedTimestamp", asset.lastDisplayedTimestamp);
            assets.put(assetObject);
        }
        top.put("assets", assets);
        return top.toString();
    }
}
