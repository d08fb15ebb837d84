// Stand-in for the host platform: the current request's user, IP and request id, read from the
// system properties mc.userId and mc.loginIP that the launcher is started with.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private final String requestId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return System.getProperty("mc.userId", "0");
    }

    public String getLoginIP() {
        return System.getProperty("mc.loginIP", "127.0.0.1");
    }

    public String getRequestId() {
        return requestId;
    }
}
