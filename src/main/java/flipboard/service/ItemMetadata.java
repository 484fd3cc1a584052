/*
 * Holds an owner's per-row metadata map, loaded lazily from the owner's table on first access
 * unless parseMetadata has already set it. Loading runs an anonymous DatabaseHandler through
 * FlipboardApp that selects the row by the owner's id and parses its JSON blob. A missing row, a
 * null blob or any exception leaves an empty map, so later calls never query again.
 */
package flipboard.service;

import androidx.collection.ArrayMap;

import flipboard.json.JsonUtil;
import flipboard.util.Log2;

import java.util.Map;

import common.CollectionUtil;
import common.Strings;

public class ItemMetadata {
    /**
     * Read when the class loads, so FlipboardApp must already be available.
     */
    static final Log2 log = FlipboardApp.getInstance().getLog();

    MetadataOwner owner;
    Map<String, Object> metadata;

    public ItemMetadata(MetadataOwner owner) {
        this.owner = owner;
    }

    private Map<String, Object> ensureMetadata() {
        if (metadata == null) {
            loadMetadata();
        }
        return metadata;
    }

    private void loadMetadata() {
        FlipboardApp.getInstance().runDatabaseHandler(owner.getTableName(), new DatabaseHandler() {
            @Override
            public void load() {
                try {
                    runQuery(Strings.format("select metadata from %s where id=?", tableName),
                            String.valueOf(owner.getId()));
                    // Only the first matching row is read; if none exists metadata stays null
                    // until the fallback below.
                    if (cursor.moveToNext()) {
                        parseMetadata(getBlob("metadata"));
                    }
                } catch (Exception ex) {
                    // Any failure, including JSON parsing, is logged and the fallback below leaves
                    // an empty map.
                    log.info("Unexpected exception: %s loading %s.%d.metadata", ex, tableName, owner.getId());
                }
                // fall through if we can't get any metadata
                if (metadata == null) {
                    metadata = new ArrayMap<>();
                }
            }
        });
    }

    public Map<String, Object> getMap(String key) {
        return CollectionUtil.getMap(ensureMetadata(), key);
    }

    public void parseMetadata(byte[] bytes) {
        if (bytes != null) {
            // Parses the blob as JSON into a plain Map; a null blob gives an empty map instead.
            metadata = JsonUtil.fromJson(bytes, Map.class);
        } else {
            metadata = new ArrayMap<>();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing loads metadata on both objects if needed, so equals can hit the database.
        return obj instanceof ItemMetadata && ensureMetadata().equals(((ItemMetadata) obj).ensureMetadata());
    }

    @Override
    public String toString() {
        // Does not trigger loading, so an unloaded object prints a marker instead of querying.
        return metadata == null ? "<not loaded>" : JsonUtil.toJson(metadata);
    }
}
