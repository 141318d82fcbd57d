// Stand-in for the platform's request context: the current thread's tenant and account, set by the caller.
package kd.bos.db;

public class RequestContextInfo {

    private static final ThreadLocal<RequestContextInfo> CURRENT = new ThreadLocal<>();

    private final String tenantId;
    private final String accountId;

    private RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public static void set(String tenantId, String accountId) {
        CURRENT.set(new RequestContextInfo(tenantId, accountId));
    }

    public static RequestContextInfo get() {
        return CURRENT.get();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
