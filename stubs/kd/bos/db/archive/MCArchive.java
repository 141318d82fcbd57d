// Stand-in for the platform's management-center data: a tenant's data centers from config key mc.tenant.<id>.data.
package kd.bos.db.archive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;

public class MCArchive {

    /** Null when the tenant has no config. */
    public static List<Map> __getAllDCInfo(String tenantId) {
        String data = ConfigurationUtil.getString(String.format("mc.tenant.%s.data", tenantId), null);
        if (data == null) {
            return null;
        }
        try {
            return JSONUtils.cast(data, List.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
