package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Operations for the platform's own callers, beside {@link LogORM}.
 */
public interface InnerLogORM {

    /**
     * Insert or replace data by primary key.
     *
     * @return ids of the DynamicObject successfully saved, in input order.
     */
    long[] save(List<DynamicObject> dynamicObjectsList);
}
