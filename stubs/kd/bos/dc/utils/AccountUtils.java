// Stand-in for the platform's tenant directory: every tenant that has an mc.tenant.<id>.data config key.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.tenant.TenantInfo;

public class AccountUtils {

    private static final Pattern KEY = Pattern.compile("mc\\.tenant\\.(.+)\\.data");

    public static List<TenantInfo> getAllTenantsByCurrentEnv() {
        List<TenantInfo> tenants = new ArrayList<>();
        for (String key : System.getProperties().stringPropertyNames()) {
            Matcher m = KEY.matcher(key);
            if (m.matches()) {
                tenants.add(new TenantInfo(m.group(1)));
            }
        }
        return tenants;
    }
}
