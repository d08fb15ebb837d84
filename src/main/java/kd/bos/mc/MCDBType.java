/*
 * Lists the supported database types with their driver class, default port and flags, looks a type
 * up by display name, and builds the JDBC URL for a set of addresses. getUrl puts the default port
 * in place of any port of 0, so addresses parsed by MCAddress.convert without a port still give
 * complete URLs.
 */
package kd.bos.mc;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 数据库类型：驱动、默认端口、是否需要实例名、是否支持集群
 */
public enum MCDBType {

    MYSQL("MySQL", "org.mariadb.jdbc.Driver", 3306, false, true),
    POSTGRESQL("PostgreSQL", "org.postgresql.Driver", 5432, false, true),
    ORACLE("Oracle", "oracle.jdbc.OracleDriver", 1521, true, true);

    private final String dbName;
    private final String driver;
    private final int defaultPort;
    private final boolean mustInputInstance;
    private final boolean supportedCluster;

    MCDBType(String dbName, String driver, int defaultPort, boolean mustInputInstance, boolean supportedCluster) {
        this.dbName = dbName;
        this.driver = driver;
        this.defaultPort = defaultPort;
        this.mustInputInstance = mustInputInstance;
        this.supportedCluster = supportedCluster;
    }

    /** 按名称（忽略大小写）取类型，未知时返回null */
    public static MCDBType getByDbName(String dbName) {
        // Comparison ignores case, so "mysql" finds MYSQL. A null name matches nothing and yields
        // null.
        for (MCDBType type : values()) {
            if (type.dbName.equalsIgnoreCase(dbName)) {
                return type;
            }
        }
        return null;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDriver() {
        return driver;
    }

    public boolean mustInputInstance() {
        return mustInputInstance;
    }

    public boolean isSupportedCluster() {
        return supportedCluster;
    }

    /**
     * JDBC连接串；未指定端口的地址用默认端口，实例名为库名（Oracle为服务名）
     */
    public String getUrl(List<MCDBAddress> addresses, String instance) {
        String db = instance == null ? "" : instance;
        String hosts = addresses.stream().map(a -> a.getHost() + ":" + (a.getPort() == 0 ? defaultPort : a.getPort()))
                .collect(Collectors.joining(","));
        switch (this) {
            case MYSQL:
                return "jdbc:mariadb:" + (addresses.size() > 1 ? "sequential:" : "") + "//" + hosts + "/" + db;
            case POSTGRESQL:
                // An empty or null instance falls back to the postgres database.
                return "jdbc:postgresql://" + hosts + "/" + (db.isEmpty() ? "postgres" : db);
            default:
                // Oracle gets one ADDRESS element per host inside ADDRESS_LIST, and the instance
                // becomes the service name.
                String list = addresses.stream().map(a -> "(ADDRESS=(PROTOCOL=TCP)(HOST=" + a.getHost() + ")(PORT="
                        + (a.getPort() == 0 ? defaultPort : a.getPort()) + "))").collect(Collectors.joining());
                return "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=" + list + ")(CONNECT_DATA=(SERVICE_NAME=" + db + ")))";
        }
    }
}
