/*
 * Base implementation of the log ORM. Each public operation records a cost metric, fills or checks
 * preset properties, and calls the matching abstract method through executeWrapper, which turns
 * any exception into a KDException. Insert, update, delete and save run inside a new "logorm"
 * transaction that is then suspended, while query, queryDataSet and count run in the caller's
 * context. save works only where a subclass overrides save0.
 */
package kd.bos.logorm.impl;

import java.util.List;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logorm.InnerLogORM;
import kd.bos.logorm.LogORM;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.exception.LogORMWarnException;
import kd.bos.logorm.metric.LogORMCostMetric;
import kd.bos.logorm.metric.LogORMMetricService;
import kd.bos.logorm.utils.PresetPropertyUtils;
import kd.bos.orm.impl.DataManagerCacheOption;
import kd.bos.orm.query.QFilter;

public abstract class LogORMStandardImpl implements LogORM, InnerLogORM {

    /**
     * 插入
     *
     * @return 返回主键id
     */
    protected abstract long[] insert0(List<DynamicObject> objects);

    /**
     * 修改
     */
    protected abstract int update0(List<DynamicObject> objects);

    /**
     * 删除
     */
    protected abstract int delete0(String entityName, QFilter[] where);

    /**
     * 查询
     *
     * @param entityName 实体编码
     * @param selectFields 字段选择
     * @param filters 过滤项
     * @param limit 每页最大笔数
     * @param offset 偏移量
     */
    protected abstract DynamicObjectCollection query0(String entityName, String selectFields,
            QFilter[] filters, int limit, int offset);

    /**
     * 查询，返回dataSet
     *
     * @param entityName 实体编码
     * @param selectFields 字段选择
     * @param filters 过滤项
     * @param limit 每页最大笔数
     * @param offset 偏移量
     */
    protected abstract DataSet queryDataSet0(String entityName, String selectFields, QFilter[] filters,
            int limit, int offset);

    /**
     * 查数
     */
    protected abstract int count0(String entityName, QFilter[] filters);

    /**
     * Default for stores without save support: it always throws.
     */
    protected long[] save0(List<DynamicObject> objects) {
        throw LogORMExceptionFactory.createWithContext("ApiNotSupported: this interface only supported elastic storage.");
    }

    @Override
    public long[] insert(List<DynamicObject> objects) {
        // Both resources stay open for the whole wrapped call and are closed in reverse order when
        // it returns or throws.
        try (LogORMCostMetric ignored = LogORMMetricService.getInstance().insertMetric();
             DataManagerCacheOption cacheOption = DataManagerCacheOption.create(false)) {
            return executeWrapper(() -> {
                // PK and OpDate
                PresetPropertyUtils.setPKIfNoExist(objects);
                PresetPropertyUtils.setOpDateIfNotExist(objects);

                return insert0(objects);
            }, true);
        }
    }

    @Override
    public int update(List<DynamicObject> objects) {
        try (LogORMCostMetric ignored = LogORMMetricService.getInstance().updateMetric();
             DataManagerCacheOption cacheOption = DataManagerCacheOption.create(false)) {
            // Unlike insert, primary keys are checked rather than generated, and only the
            // operation date is filled in.
            return executeWrapper(() -> {
                // PK
                PresetPropertyUtils.checkPK(objects);
                // OpDate
                PresetPropertyUtils.setOpDateIfNotExist(objects);

                return update0(objects);
            }, true);
        }
    }

    @Override
    public int delete(String entityName, QFilter[] where) {
        try (LogORMCostMetric ignored = LogORMMetricService.getInstance().deleteMetric();
             DataManagerCacheOption cacheOption = DataManagerCacheOption.create(false)) {
            return executeWrapper(() -> delete0(entityName, where), true);
        }
    }

    @Override
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int offset,
                                         int limit) {
        try (LogORMCostMetric ignored = LogORMMetricService.getInstance().queryMetric(entityName)) {
            // The public signature takes offset before limit but query0 takes limit first, so
            // query(e, f, w, 20, 10) calls query0 with limit 10 and offset 20.
            return executeWrapper(() -> query0(entityName, selectFields, filters, limit, offset),
                    false);
        }
    }

    @Override
    public DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, int offset, int limit) {
        try (LogORMCostMetric ignored = LogORMMetricService.getInstance().queryMetric(entityName)) {
            // The same swap as in query applies: limit is passed first, then offset.
            return executeWrapper(() -> queryDataSet0(entityName, selectFields, filters, limit,
                    offset), false);
        }
    }

    @Override
    public int count(String entityName, QFilter[] filters) {
        // Count records no metric and runs without a new transaction.
        return executeWrapper(() -> count0(entityName, filters), false);
    }

    /**
     * 内层使用
     */
    private <T> T executeWrapper(Supplier<T> wrapper, boolean requiresNewTX) {
        // With requiresNewTX, a new "logorm" transaction is opened and then suspended by
        // notSupported; both handles close in reverse order after the supplier runs.
        try {
            if (requiresNewTX) {
                try (
                        TXHandle t1 = TX.requiresNew("logorm");
                        TXHandle t2 = TX.notSupported("logorm")) {
                    return wrapper.get();
                }
            } else {
                return wrapper.get();
            }
        } catch (LogORMWarnException ex) {
            // Warnings map to the logormWarn code and every other Exception, a KDException
            // included, maps to logorm, keeping the message and the original as cause; Errors pass
            // through unwrapped.
            throw new KDException(BosErrorCode.logormWarn, ex.getMessage(), ex);
        } catch (Exception ex) {
            throw new KDException(BosErrorCode.logorm, ex.getMessage(), ex);
        }
    }

    @Override
    public long[] save(List<DynamicObject> objects) {
        // Uses the same preset filling as insert, but without a cost metric or cache option.
        return executeWrapper(() -> {
            // PK and OpDate
            PresetPropertyUtils.setPKIfNoExist(objects);
            PresetPropertyUtils.setOpDateIfNotExist(objects);
            return save0(objects);
        }, true);
    }
}
