package kd.bos.logorm.utils;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logorm.exception.LogORMExceptionFactory;

/**
 * Fills the preset properties of log records: the primary key and the op date (property "opdate").
 */
public class PresetPropertyUtils {

    /**
     * Property that holds a record's op date; it picks the index slice the record is written to.
     */
    public static final String OP_DATE = "opdate";

    private PresetPropertyUtils() {
    }

    public static void setPKIfNoExist(List<DynamicObject> objects) {
        for (DynamicObject object : objects) {
            String pk = object.getDynamicObjectType().getPrimaryKey().getName();
            if (isEmpty(object.get(pk))) {
                object.set(pk, ID.genLongId());
            }
        }
    }

    /**
     * Entities without an op date property are left alone.
     */
    public static void setOpDateIfNotExist(List<DynamicObject> objects) {
        Date now = new Date();
        for (DynamicObject object : objects) {
            if (object.getDynamicObjectType().getProperty(OP_DATE) != null && object.get(OP_DATE) == null) {
                object.set(OP_DATE, now);
            }
        }
    }

    public static void checkPK(List<DynamicObject> objects) {
        for (DynamicObject object : objects) {
            String pk = object.getDynamicObjectType().getPrimaryKey().getName();
            if (isEmpty(object.get(pk))) {
                throw LogORMExceptionFactory.create("Primary key %s is required, entity:%s", pk,
                        object.getDynamicObjectType().getName());
            }
        }
    }

    private static boolean isEmpty(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0);
    }
}
