package flipboard.service;

/**
 * A row of a local table whose metadata column ItemMetadata reads.
 */
public interface MetadataOwner {
    String getTableName();

    int getId();
}
