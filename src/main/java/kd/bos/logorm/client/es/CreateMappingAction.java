/*
 * Creates an Elasticsearch index with a mapping built from an entity's metadata, sent as a PUT to
 * the index name. Only properties that have a column name are mapped, and each one's SQL type is
 * converted to a DataType. One constructor targets the index slice for a table and date; the other
 * targets an index name given directly and leaves the date null.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import kd.bos.logorm.client.CompletionResponse;
import kd.bos.logorm.codec.DataType;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.impl.DataEntityMetaProvider;
import kd.bos.logorm.impl.EntityMetadataContext;
import kd.bos.logorm.impl.EntityProperty;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;

/**
 * create mapping
 */
public class CreateMappingAction extends ESAction<CompletionResponse> {
    private final String entityName;
    @Nullable
    private final Date date;
    @Nullable
    private String indexName;

    public CreateMappingAction(RequestContext context, ESDataSource ds, String tenantId, String accountId, String entityName, Date date) {
        super(context,ds,tenantId, accountId);
        this.entityName = entityName;
        this.date = date;
    }

    public CreateMappingAction(RequestContext context, ESDataSource ds, String tenantId, String accountId, String entityName, String indexName) {
        super(context,ds,tenantId, accountId);
        this.entityName = entityName;
        this.indexName = indexName;
        this.date = null;
    }

    @Override
    protected HttpRequest build() {
        DataEntityMetaProvider dataEntityMetaProvider = context.getDataEntityMetaProvider();
        EntityMetadataContext metadataContext = dataEntityMetaProvider.getEntityMetadata(entityName);
        int []sqlTypes = metadataContext.getSqlTypes();
        EntityProperty[] entityProperties = metadataContext.getProperties();
        List<Integer> types = new ArrayList<>(sqlTypes.length);
        List<String> names = new ArrayList<>(sqlTypes.length);
        // sqlTypes is indexed in step with the properties, so names and types stay paired when
        // properties without a column are skipped.
        for(int i = 0; i < entityProperties.length; i++) {
            EntityProperty property = entityProperties[i];
            if(property.hasColumnName()) {
                names.add(property.getColumnName());
                types.add(sqlTypes[i]);
            }
        }
        DataType[] dataTypes = new DataType[types.size()];
        for(int i = 0; i < types.size(); i++) {
            dataTypes[i] = DataType.getByJdbcType(types.get(i));
        }
        // An explicit index name, as passed by BatchSaveAction after an index_not_found error,
        // takes precedence over the slice computed from the table and date.
        String indexSliceName = indexName == null ? getIndexSliceName(metadataContext.getTableName(), date) : indexName;
        // The endpoint is just the index name, so this query string follows it directly; it lets
        // ES 6 and lower accept a typeless mapping.
        if(getESVersion() <= 6) {
            indexSliceName += "?include_type_name=false";
        }
        HttpRequest request = createRequest(indexSliceName, HttpRequest.ContentType.JSON, HttpRequest.RequestType.PUT);
        MappingTypesObject data = new MappingTypesObject(names.toArray(new String[0]), dataTypes);
        request.setData(object2Json(data));
        return request;
    }

    @Override
    protected CompletionResponse parse(String result) throws JsonProcessingException {
        return new CompletionResponse() {
        };
    }
}
