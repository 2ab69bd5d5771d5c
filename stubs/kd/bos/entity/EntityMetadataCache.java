/*
 * Stand-in for the platform API, used only to build and run these services here.
 * Holds no entity metadata, so an entity's display name is its number.
 */
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(entityNumber);
    }
}
