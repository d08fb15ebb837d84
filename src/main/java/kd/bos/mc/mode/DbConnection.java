/*
 * A mutable bean for the settings of one database connection: type, host, port, URL list, account,
 * instance name and cluster flag. DbConnectionService.saveDbConnection copies each field into a
 * new stored connection record. The password is kept and saved exactly as the caller supplies it.
 */
package kd.bos.mc.mode;

/**
 * 数据库连接信息（密码为加密后的值）
 */
public class DbConnection {

    private String name;
    private String type;
    private String ip;
    /**
     * Saved as given. Zero is not replaced by a default here, unlike the SSH port in Machine.of.
     */
    private int port;
    private String urls;
    private String userName;
    private String password;
    private String instanceName;
    private boolean cluster;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUrls() {
        return urls;
    }

    public void setUrls(String urls) {
        this.urls = urls;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }
}
