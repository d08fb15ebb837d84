/*
 * Saves database connections through CreateDbConnectionService against live local servers, then
 * checks the reply, the stored record and each refusal message. The service connects before
 * saving. A wrong password therefore comes back as a connection failure carrying the driver's own
 * text, and no record is written.
 */
package kd.bos.mc.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import kd.bos.mc.api.StoreTestBase;

import org.junit.Test;

/**
 * Against the local PostgreSQL and MariaDB that .ci/run starts (user mc_dbconn).
 */
public class CreateDbConnectionServiceTest extends StoreTestBase {

    private static final String USER = "\"username\":\"mc_dbconn\",\"password\":\"mc_dbconn_pw\"";

    @Test
    @SuppressWarnings("unchecked")
    public void savesPostgresAndMariaDbConnections() throws Exception {
        // PostgreSQL is given as ip plus port, and the reply's url joins them as host:port.
        Map<String, Object> pg = call("CreateDbConnectionService",
                "{\"name\":\"pg1\",\"type\":\"PostgreSQL\",\"ip\":\"127.0.0.1\",\"port\":5432," + USER + "}");
        assertEquals(pg.toString(), 100, pg.get("errorcode"));
        Map<String, Object> data = (Map<String, Object>) pg.get("data");
        assertEquals("pg1", data.get("name"));
        assertEquals("127.0.0.1:5432", data.get("url"));
        // The returned data must not include the password.
        assertFalse(data.containsKey("password"));
        // Type MySQL with urls instead of ip succeeds against the server on port 3306.
        Map<String, Object> my = call("CreateDbConnectionService",
                "{\"name\":\"my1\",\"type\":\"MySQL\",\"urls\":\"127.0.0.1:3306\"," + USER + "}");
        assertEquals(my.toString(), 100, my.get("errorcode"));
        String store = reloadedStore();
        // Only the enc:-prefixed form of the password reaches the store, never the plain text.
        assertTrue(store.contains("\"enc:bWNfZGJjb25uX3B3\""));
        assertFalse(store.contains("\"mc_dbconn_pw\""));
        // A second connection named pg1 is refused with the duplicate-name message.
        assertEquals("该名称已存在", call("CreateDbConnectionService",
                "{\"name\":\"pg1\",\"type\":\"PostgreSQL\",\"ip\":\"127.0.0.1\"," + USER + "}").get("description"));
    }

    @Test
    public void refusesWrongPasswordAndMissingAddress() throws Exception {
        String desc = (String) call("CreateDbConnectionService", "{\"name\":\"pg2\",\"type\":\"PostgreSQL\","
                + "\"ip\":\"127.0.0.1\",\"username\":\"mc_dbconn\",\"password\":\"wrong\"}").get("description");
        // Each failure message starts with the fixed prefix followed by the driver's error text,
        // which differs between PostgreSQL and MySQL.
        assertTrue(desc, desc.startsWith("连接失败:") && desc.contains("password authentication failed"));
        desc = (String) call("CreateDbConnectionService", "{\"name\":\"my2\",\"type\":\"MySQL\","
                + "\"ip\":\"127.0.0.1\",\"username\":\"mc_dbconn\",\"password\":\"wrong\"}").get("description");
        assertTrue(desc, desc.startsWith("连接失败:") && desc.contains("Access denied"));
        // With neither ip nor urls given, the message says one is required and that urls wins when
        // both are sent.
        assertEquals("ip与urls参数至少传入一个（若都传将以urls为准）",
                call("CreateDbConnectionService", "{\"name\":\"pg3\",\"type\":\"PostgreSQL\"," + USER + "}").get("description"));
        // A non-numeric port inside urls fails the address format check.
        assertEquals("数据库服务地址格式不正确，请检查。", call("CreateDbConnectionService",
                "{\"name\":\"pg4\",\"type\":\"PostgreSQL\",\"urls\":\"127.0.0.1:x\"," + USER + "}").get("description"));
        // The failed pg2 attempt left no record behind.
        assertFalse(reloadedStore().contains("\"pg2\""));
    }
}
