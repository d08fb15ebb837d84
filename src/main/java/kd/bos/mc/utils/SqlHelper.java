/*
 * Opens JDBC connections to a database server described by a type name, an address list and an
 * encrypted password, and records connection errors per database. getConnection resolves the
 * MCDBType, loads its driver and builds the URL. dbExists wraps getConnection and stores or clears
 * the error message that getErrorMessage returns under the same key.
 */
package kd.bos.mc.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.common.log.LoggerBuilder;

/**
 * 数据库JDBC连接帮助类，密码为加密后的值
 */
public class SqlHelper {

    private static final Logger LOGGER = LoggerBuilder.getLogger(SqlHelper.class);
    private static final int TIMEOUT_SECONDS = 10;

    private final String type;
    private final List<MCDBAddress> addresses;
    private final String username;
    private final String password;
    private final String instance;
    /**
     * Keyed by the requested database name, with null stored as the empty string.
     */
    private final Map<String, String> errors = new HashMap<>();

    public SqlHelper(String type, List<MCDBAddress> addresses, String username, String password, String instance) {
        this.type = type;
        this.addresses = addresses;
        this.username = username;
        this.password = password;
        this.instance = instance;
    }

    /**
     * 打开到指定库（为空时为默认库）的连接
     */
    public Connection getConnection(String database) throws SQLException {
        MCDBType dbType = MCDBType.getByDbName(type);
        if (dbType == null) {
            throw new SQLException(String.format(ResManager.loadKDString("不支持的数据库类型：%s", "SqlHelper_0", "bos-mc-webapi"), type));
        }
        try {
            Class.forName(dbType.getDriver());
        } catch (ClassNotFoundException e) {
            throw new SQLException(String.format(ResManager.loadKDString("未找到数据库驱动：%s", "SqlHelper_1", "bos-mc-webapi"), dbType.getDriver()));
        }
        Properties props = new Properties();
        props.setProperty("user", username);
        props.setProperty("password", Encrypters.decode(password));
        // MySQL receives the timeout in milliseconds (10000); every other type receives 10.
        props.setProperty("connectTimeout", String.valueOf(dbType == MCDBType.MYSQL ? TIMEOUT_SECONDS * 1000 : TIMEOUT_SECONDS));
        // DriverManager's login timeout is static, so this call sets it for every connection in
        // the JVM.
        DriverManager.setLoginTimeout(TIMEOUT_SECONDS);
        return DriverManager.getConnection(dbType.getUrl(addresses, database), props);
    }

    /**
     * 能否连上指定库（为空时只测服务可连），失败原因由 getErrorMessage 取得
     */
    public boolean dbExists(String database) {
        String db = database == null ? "" : database;
        // An empty name connects to the instance instead, but any error is still recorded under
        // the empty key. The error entry is removed as soon as a connection opens, even if isValid
        // then returns false.
        try (Connection conn = getConnection(db.isEmpty() ? instance : db)) {
            errors.remove(db);
            return conn.isValid(TIMEOUT_SECONDS);
        } catch (SQLException e) {
            LOGGER.error("{} {}", addresses, e.getMessage());
            errors.put(db, e.getMessage());
            return false;
        }
    }

    public String getErrorMessage(String database) {
        return errors.get(database == null ? "" : database);
    }
}
