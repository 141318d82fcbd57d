// Stand-in for the platform's tenant info.
package kd.bos.tenant;

public class TenantInfo {

    private final String id;

    public TenantInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
