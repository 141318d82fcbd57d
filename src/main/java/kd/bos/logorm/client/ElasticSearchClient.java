/*
 * Runs LogORM queries, bulk saves and deletes against an Elasticsearch data source looked up by
 * the tenant and account held in RequestContextInfo. Each operation resolves the data source,
 * builds an ES action through a package-level factory method, executes it and turns any failure
 * into a LogORMException through wrapperException. Saves and deletes are refused on archive data
 * sources and make sure an index mapping exists before the request is sent. A query against a
 * missing index returns an empty DataSet instead of failing, and a bulk save that reports a
 * missing index is sent again after the indices are created.
 */
package kd.bos.logorm.client;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.bundle.BosRes;
import kd.bos.db.RequestContextInfo;
import kd.bos.logorm.client.es.BatchSaveAction;
import kd.bos.logorm.client.es.DeleteAction;
import kd.bos.logorm.client.es.ESQueryCompletionResponse;
import kd.bos.logorm.client.es.IndexExistManager;
import kd.bos.logorm.client.es.QueryAction;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.datasource.es.ESDataSourceProvider;
import kd.bos.logorm.exception.LogORMException;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.exception.es.BatchSaveIndexNotFoundException;
import kd.bos.logorm.exception.es.CharacterNotSupportedException;
import kd.bos.logorm.exception.es.IndexNotFoundException;
import kd.bos.logorm.exception.es.SqlParseException;
import kd.bos.logorm.request.BatchSaveRequest;
import kd.bos.logorm.request.DeleteRequest;
import kd.bos.logorm.request.QueryRequest;
import kd.bos.logorm.request.RequestContext;

public class ElasticSearchClient implements Client {

    private final ESDataSourceProvider dataSourceProvider;


    public ElasticSearchClient(ESDataSourceProvider dataSourceProvider) {
        this.dataSourceProvider = dataSourceProvider;
    }

    QueryAction buildQueryAction(RequestContext context, ESDataSource ds, QueryRequest request, String tenantId, String accountId) {
        return new QueryAction(context, ds, request, tenantId, accountId);
    }

    @Override
    public QueryCompletionResponse query(RequestContext context, QueryRequest request) {
        // Tenant and account come from RequestContextInfo, not from the context argument, and they
        // select both the data source and the index names used by the action.
        RequestContextInfo rc = RequestContextInfo.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        ESDataSource datasource = this.dataSourceProvider.getDataSource(tenantId, accountId);
        try {
            return buildQueryAction(context, datasource, request, tenantId, accountId).execute();
        }
        catch (IndexNotFoundException ex) {
            // Archive sources get no mapping, since this class refuses to write to them; the empty
            // result below is returned either way.
            if(!datasource.isArchive()) {
                IndexExistManager.asyncCreateMappingIfNotExist(context, datasource, tenantId, accountId, request.getTable(), request.getEntityName(), new Date());
            }
            //返回空结果集
            ESQueryCompletionResponse rs = ESQueryCompletionResponse.emptyResult(request.getEntityName(), context, request, tenantId, accountId);
            // Wraps the empty rows and row meta in a DataSet, so callers get an empty result with
            // the expected columns instead of an error.
            DataSet ds = Algo.create("LogORM").createDataSet(rs.getRowResult(), rs.getRowMeta());
            return new QueryCompletionResponse(ds);
        } catch (Exception ex) {
            // Every other failure, including unchecked ones thrown by the action, is converted by
            // wrapperException before it leaves the client.
            throw wrapperException(ex);
        }
    }

    BatchSaveAction buildBatchSaveAction(RequestContext context, ESDataSource ds, BatchSaveRequest request, String tenantId, String accountId) {
        return new BatchSaveAction(context, ds, request, tenantId, accountId);
    }

    @Override
    public BulkResponse bulk(RequestContext context, BatchSaveRequest request) {
        RequestContextInfo rc = RequestContextInfo.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        ESDataSource datasource = this.dataSourceProvider.getDataSource(tenantId, accountId);

        // The HashSet keeps each distinct operation date once, so the mapping check below runs
        // once per date rather than once per row.
        Set<Date> dates = new HashSet<>(request.getOptDate());
        // The archive check comes before any mapping is created, so an archive source is never
        // changed by a rejected save.
        if(datasource.isArchive()) {
            throw LogORMExceptionFactory.createWithContext("Can not save data in archive datasource.");
        }

        //检查mapping
        dates.forEach(date -> IndexExistManager.createMappingIfNotExist(context, datasource, tenantId, accountId, request.getTable(), request.getEntityName(), date));

        try {
            return buildBatchSaveAction(context, datasource, request, tenantId, accountId).execute();
        } catch (BatchSaveIndexNotFoundException e) { //已知异常,尝试处理
            // BatchSaveAction has already created the missing indices when it throws this, so the
            // same rows are resent; an INSERT becomes SAVE (the ES index action), which replaces
            // documents that the failed bulk already created instead of rejecting their ids again.
            BatchSaveRequest retryRequest = new BatchSaveRequest(
                request.getEntityName(),
                request.getTable(),
                request.getColumns(),
                request.getFieldSqlTypes(),
                request.getPrimaryValueIndex(),
                // An update stays an update, so rows already updated keep their other fields.
                request.getOperator() == BatchSaveRequest.Operator.UPDATE ? BatchSaveRequest.Operator.UPDATE : BatchSaveRequest.Operator.SAVE,
                request.getRows(),
                request.getDirty(),
                request.getOptDate()
            );
            // The retry goes through the archive check and mapping step again, and it recurses
            // once more only if the resent bulk also reports a missing index.
            return bulk(context, retryRequest);
        } catch (Exception ex) {
            throw wrapperException(ex);
        }
    }

    DeleteAction buildDeleteAction(RequestContext context, ESDataSource ds, DeleteRequest request, String tenantId, String accountId) {
        return new DeleteAction(context, ds, request, tenantId, accountId);
    }

    @Override
    public DeleteByQueryResponse delete(RequestContext context, DeleteRequest request) {
        RequestContextInfo rc = RequestContextInfo.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        ESDataSource datasource = this.dataSourceProvider.getDataSource(tenantId, accountId);

        if(datasource.isArchive()) {
            throw LogORMExceptionFactory.createWithContext("Can not delete data in archive datasource.");
        }

        //检查mapping
        IndexExistManager.createMappingIfNotExist(context, datasource, tenantId, accountId, request.getTable(), request.getEntityName(), new Date());

        try {
            return buildDeleteAction(context, datasource, request, tenantId, accountId).execute();
        } catch (Exception ex) {
            throw wrapperException(ex);
        }
    }


    /**
     * Existing LogORMExceptions pass through unchanged, unsupported-character and SQL parse errors
     * become localized warnings, and anything else is wrapped with its message and cause; the
     * result is returned, and the callers throw it.
     */
    private LogORMException wrapperException(Throwable throwable) throws LogORMException {
        if (throwable instanceof LogORMException) {
            return (LogORMException) throwable;
        } else if (throwable instanceof CharacterNotSupportedException) {
            // The "*" fills the {0} placeholder of the localized message.
            return LogORMExceptionFactory.createWarn(BosRes.get("bos-logormengine", "UnsupportedParam", "不支持搜索特殊字符：{0}。", "*"));
        } else if (throwable instanceof SqlParseException) { //SQL语法错误
            return LogORMExceptionFactory.createWarn(BosRes.get("bos-logormengine", "SQLGrammarError", "SQL语法错误。"));
        }else {
            return LogORMExceptionFactory.createWithContext(throwable.getMessage(), throwable);
        }
    }
}
