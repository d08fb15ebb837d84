/*
 * Database-server form of MCAddress, plus rebuilding one address string from a connection record's
 * ip, port and urls fields.
 */
package kd.bos.mc;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.entity.DbConnectionEntity;

/**
 * 数据库服务地址
 */
public class MCDBAddress extends MCAddress {

    public MCDBAddress(String host, int port) throws UnknownHostException {
        super(host, port);
    }

    /**
     * Copies host and port through the validating constructor, so an existing address is checked
     * again.
     */
    public MCDBAddress(MCAddress address) throws UnknownHostException {
        super(address.getHost(), address.getPort());
    }

    /**
     * 由数据库连接记录还原地址串：ip:port 在前，再接 urls 中不重复的地址，逗号分隔
     */
    public static String toString(DynamicObject dc) {
        List<String> items = new ArrayList<>();
        String ip = dc.getString(DbConnectionEntity.IP);
        if (ip != null && !ip.isEmpty()) {
            items.add(ip + (dc.getInt(DbConnectionEntity.PORT) == 0 ? "" : ":" + dc.getInt(DbConnectionEntity.PORT)));
        }
        try {
            // If urls has any bad item, convert throws before returning, so none of its entries
            // are added and only the ip part remains. Duplicates are compared as text, so
            // "DB1:3306" and "db1:3306" are both kept.
            for (MCAddress address : convert(dc.getString(DbConnectionEntity.URLS))) {
                if (!items.contains(address.toString())) {
                    items.add(address.toString());
                }
            }
        } catch (UnknownHostException e) {
            // a stored urls value was checked on save; keep what could be read
        }
        return String.join(",", items);
    }
}
