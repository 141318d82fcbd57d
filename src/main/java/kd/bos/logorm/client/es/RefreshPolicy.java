package kd.bos.logorm.client.es;

/**
 * Value of the bulk refresh parameter.
 */
public enum RefreshPolicy {
    TRUE("true"), WAIT_FOR("wait_for"), FALSE("false");

    private final String value;

    RefreshPolicy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
