/*
 * Field-name constants for database connection records, read for example by MCDBAddress.toString.
 */
package kd.bos.mc.entity;

/**
 * 数据库连接实体 mc_dbconnection_entity 的字段
 */
public class DbConnectionEntity {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String DBTYPE = "dbtype";
    public static final String IP = "ip";
    public static final String PORT = "port";
    /**
     * Holds a comma-separated address list in the form that MCAddress.convert parses, such as
     * a:3306,b.
     */
    public static final String URLS = "urls";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String INSTANCENAME = "instancename";
    public static final String ISCLUSTER = "iscluster";
}
