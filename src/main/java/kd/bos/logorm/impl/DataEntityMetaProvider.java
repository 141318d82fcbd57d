/*
 * Resolves an entity name to an EntityMetadataContext through DynamicObjectType.get, building a
 * new context on every call with no caching.
 */
package kd.bos.logorm.impl;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logorm.exception.LogORMExceptionFactory;

/**
 * Looks up the metadata of an entity by its name.
 */
public class DataEntityMetaProvider {

    public EntityMetadataContext getEntityMetadata(String entityName) {
        DynamicObjectType type = DynamicObjectType.get(entityName);
        // An unknown name fails here with a LogORMException instead of handing null to the caller.
        if (type == null) {
            throw LogORMExceptionFactory.create("Entity %s not found.", entityName);
        }
        return new EntityMetadataContext(type);
    }
}
