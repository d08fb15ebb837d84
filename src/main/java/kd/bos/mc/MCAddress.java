/*
 * Parses and holds a host plus port, checking the host against a hostname or bracketed IPv6
 * pattern and the port against 0 to 65535. convert splits a comma-separated list and builds one
 * instance per item through the validating constructor, so one bad item aborts the whole list with
 * UnknownHostException. Instances are immutable. Equality ignores host case, and hashCode
 * lowercases the host so that equal addresses hash alike.
 */
package kd.bos.mc;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * 服务地址（主机与端口），端口为0表示未指定
 */
public class MCAddress {

    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9._-]+|\\[[0-9A-Fa-f:.]+\\]");

    private final String host;
    private final int port;

    /**
     * Trims the host and turns null into an empty string, which the pattern then rejects. The
     * exception message keeps the untrimmed input, e.g. "a b:80".
     */
    public MCAddress(String host, int port) throws UnknownHostException {
        String h = host == null ? "" : host.trim();
        if (!HOST.matcher(h).matches() || port < 0 || port > 65535) {
            throw new UnknownHostException(host + ":" + port);
        }
        this.host = h;
        this.port = port;
    }

    /**
     * 解析逗号分隔的地址列表，每项为 host 或 host:port；为空时返回空列表
     */
    public static List<MCAddress> convert(String urls) throws UnknownHostException {
        List<MCAddress> addresses = new ArrayList<>();
        if (urls == null || urls.trim().isEmpty()) {
            return addresses;
        }
        for (String item : urls.split(",")) {
            String s = item.trim();
            int colon = s.lastIndexOf(':');
            // a bare IPv6 literal in brackets has its colons inside the brackets
            if (colon < 0 || colon < s.lastIndexOf(']')) {
                addresses.add(new MCAddress(s, 0));
                continue;
            }
            // A missing or non-numeric port, as in "db1:" or "db1:x", surfaces as
            // UnknownHostException carrying the whole item.
            try {
                addresses.add(new MCAddress(s.substring(0, colon), Integer.parseInt(s.substring(colon + 1).trim())));
            } catch (NumberFormatException e) {
                throw new UnknownHostException(s);
            }
        }
        return addresses;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MCAddress)) {
            return false;
        }
        MCAddress other = (MCAddress) o;
        return port == other.port && host.equalsIgnoreCase(other.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host.toLowerCase(Locale.ROOT), port);
    }

    /** host:port，未指定端口时只有 host */
    @Override
    public String toString() {
        return port == 0 ? host : host + ":" + port;
    }
}
