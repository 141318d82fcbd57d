// Stand-in for the platform's Elasticsearch address settings; the last two settings are not used here.
package kd.bos.government.storage.impl.elasticsearch.client;

public class ElasticsearchConfig {

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String scheme;

    public ElasticsearchConfig(String host, int port, String username, String password, String scheme,
            String certificate, String certificatePassword) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.scheme = scheme;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getScheme() {
        return scheme;
    }
}
