package kd.bos.logorm.request;

import java.util.TimeZone;

import kd.bos.logorm.config.LogORMConfig;
import kd.bos.logorm.impl.DataEntityMetaProvider;

/**
 * What every Elasticsearch action needs beside the request: the time zone dates are written and
 * read in, the index slice strategy, and the entity metadata.
 */
public class RequestContext {

    private final TimeZone timeZone = TimeZone.getDefault();
    private final String sliceStrategy = LogORMConfig.getSliceStrategy();
    private final DataEntityMetaProvider dataEntityMetaProvider = new DataEntityMetaProvider();

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String getSliceStrategy() {
        return sliceStrategy;
    }

    public DataEntityMetaProvider getDataEntityMetaProvider() {
        return dataEntityMetaProvider;
    }
}
