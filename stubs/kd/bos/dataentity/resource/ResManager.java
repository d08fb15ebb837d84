// Stand-in for the host platform: localized texts; the texts in the code are the plain ones.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}
