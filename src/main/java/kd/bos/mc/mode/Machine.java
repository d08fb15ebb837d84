/*
 * Holds the SSH login details for one machine. It is built either directly or by Machine.of from a
 * stored machine record or its id.
 */
package kd.bos.mc.mode;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;

/**
 * 机器（SSH 登录信息）
 */
public class Machine {

    public static final String ENTITY = "mc_machine_entity";

    private final String ip;
    private final int port;
    private final String user;
    private final String password;

    public Machine(String ip, int port, String user, String password) {
        this.ip = ip;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /** 由机器记录或其id构造，不存在时为null */
    public static Machine of(Object ref) {
        // Resolves the reference through Environment.loadMachine, replaces a stored port of 0 with
        // 22, and decrypts the stored password with Encrypters.decode. For example, a record with
        // port 0 gives a Machine whose getPort() returns 22.
        DynamicObject m = Environment.loadMachine(ref);
        if (Objects.isNull(m)) {
            return null;
        }
        int port = m.getInt("port");
        return new Machine(m.getString("ip"), port == 0 ? 22 : port,
                m.getString(kd.bos.mc.entity.MachineEntity.USER), Encrypters.decode(m.getString("password")));
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    /** 明文密码，为空时用密钥登录 */
    public String getPassword() {
        return password;
    }
}
