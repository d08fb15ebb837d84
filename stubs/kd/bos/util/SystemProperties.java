// Stand-in for the host platform: reads the JVM's system properties.
package kd.bos.util;

public class SystemProperties {

    public static String get(String name) {
        return System.getProperty(name);
    }
}
