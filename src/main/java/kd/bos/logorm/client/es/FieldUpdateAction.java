/*
 * Adds any non-null entity columns missing from the index mapping. It reads the current mapping
 * with GetIndexFieldAction and compares field names case-insensitively against the column names.
 * The missing columns are then sent as mapping properties through AddNotExistFieldAction, and the
 * index is flushed. It stops early for the default table name, for a missing index or type, for an
 * empty mapping, or when nothing is missing.
 */
package kd.bos.logorm.client.es;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.codec.DataType;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.exception.es.IndexNotFoundException;
import kd.bos.logorm.exception.es.TypeMissingException;
import kd.bos.logorm.impl.EntityMetadataContext;
import kd.bos.logorm.impl.EntityProperty;
import kd.bos.logorm.request.RequestContext;

public class FieldUpdateAction{
    private static final Log log = LogFactory.getLog("LogORM");
    private final String entityName;
    private final RequestContext context;
    private final String tenantId;
    private final String accountId;
    private final ESDataSource dataSource;
    private final EntityMetadataContext entityMetadataContext;
    
    
    public FieldUpdateAction(String entityName ,RequestContext context, String tenantId, 
            String accountId, ESDataSource dataSource, EntityMetadataContext entityMetadataContext) {
        this.entityName = entityName;
        this.context = context;
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.dataSource = dataSource;
        this.entityMetadataContext = entityMetadataContext;
    }

    public void execute() {
        // The log treats "t_isv_1" as a default table name, for which no mapping update is
        // attempted.
        if("t_isv_1".equalsIgnoreCase(entityMetadataContext.getTableName())) {
            log.warn("Update elastic field fail,the table name is default value:t_isv_1 .");
            return;
        }     
        GetIndexFieldAction getIndexFieldAction = new GetIndexFieldAction(entityMetadataContext.getTableName(), context, dataSource, tenantId, accountId);
        GetIndexFieldResponse response;
        try {
            response = getIndexFieldAction.execute();
        } catch (Exception ex){
            // A missing index or type counts as nothing to update, and any other failure
            // propagates.
            if(ex instanceof IndexNotFoundException || ex instanceof TypeMissingException){
                return;
            }else{
                throw ex;
            }
        }
        
        if (response.getFields().isEmpty()) {
            log.warn("Index:%s has return empty field.", response.getIndex());
            return;
        }
        List<GetIndexFieldResponse.Field> fields = response.getFields();
        // Names are lowercased, so a mapping field "FName" matches a column "fname" and that
        // column is not added.
        Set<String> elasticFieldNameSet = new HashSet<String>(fields.size());
        List<EntityProperty> needAddField = new ArrayList<EntityProperty>(fields.size());
        for(GetIndexFieldResponse.Field field : fields){
            elasticFieldNameSet.add(field.getName().toLowerCase());
        }
        
        for (String columnName : entityMetadataContext.getNoneNullColumnNames()) {
            if (!elasticFieldNameSet.contains(columnName.toLowerCase())) {
                needAddField.add(entityMetadataContext.getColumnProperty(columnName));
            }
        }
        
        if (needAddField.isEmpty()) {
            return;
        }
        
        List<String> needAddColumnNames = new ArrayList<String>(needAddField.size());
        List<DataType> needAddDataTypes = new ArrayList<DataType>(needAddField.size());
        for (EntityProperty property : needAddField) {
            // Properties without a column name are skipped, which keeps the name and type lists
            // aligned index by index for genMappingPropertiesObject.
            if(!property.hasColumnName()) {
                continue;
            }
            needAddColumnNames.add(property.getColumnName());
            // The JDBC type of each property is mapped to a DataType that decides the mapping type
            // of the new field.
            needAddDataTypes.add(DataType.getByJdbcType(property.getSqlType()));
        }
        
        MappingPropertiesObject mappingPropertiesObject = PresetFieldManager.genMappingPropertiesObject(
                needAddColumnNames.toArray(new String[0]), needAddDataTypes.toArray(new DataType[0]), true);

        AddNotExistFieldAction addNotExistFieldAction = new AddNotExistFieldAction(context, dataSource, tenantId,
                accountId, entityMetadataContext.getTableName(), mappingPropertiesObject);
        addNotExistFieldAction.execute();
        
        // Flush Index;
        FlushIndexAction flushIndexAction = new FlushIndexAction(context, dataSource, tenantId, accountId, entityName, 
                new Date(), true);
        flushIndexAction.execute();
    }
}
