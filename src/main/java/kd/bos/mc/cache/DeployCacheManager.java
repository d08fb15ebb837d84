/*
 * Static map shared by every caller in the process. get returns null for a missing key, and
 * because ConcurrentHashMap rejects nulls, put with a null key or value throws
 * NullPointerException.
 */
package kd.bos.mc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 发布缓存：按集群缓存ZK连接地址等发布信息
 */
public class DeployCacheManager {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static Object get(String key) {
        return CACHE.get(key);
    }

    public static void put(String key, Object value) {
        CACHE.put(key, value);
    }

    /** 清除全部发布缓存，下次发布重新读取 */
    public static void clearCache() {
        CACHE.clear();
    }
}
