/*
 * Static helpers. addLog writes one mc_operation_log row carrying the request's user and IP. Small
 * helpers check and build strings and paths. Two remote-file helpers go through SCPUtils to create
 * a directory and to upload a local tree.
 */
package kd.bos.mc.utils;

import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 管理云工具类
 */
public class Tools {

    public static final String LOG_ENTITY = "mc_operation_log";

    /**
     * 记录操作日志
     *
     * @param entity 业务对象
     * @param opName 操作名称
     * @param description 操作描述
     */
    public static void addLog(String entity, String opName, String description) {
        // Passes a dcId of 0, so the dcid field is left unset.
        addLog(entity, opName, description, 0L);
    }

    /**
     * 记录操作日志
     *
     * @param dcId 相关数据中心id，0表示无
     */
    public static void addLog(String entity, String opName, String description, long dcId) {
        RequestContext rc = RequestContext.get();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("bizobj", entity);
        log.set("opname", opName);
        log.set("opdescription", description);
        // User id and login IP are taken from the current RequestContext.
        log.set("userid", rc.getUserId());
        log.set("clientip", rc.getLoginIP());
        log.set("createtime", new Date());
        if (dcId != 0L) {
            log.set("dcid", dcId);
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    public static boolean validateValue(String value, String regex) {
        // A null value gives false. Pattern.matches requires the whole value to match, so the
        // regex [a-z]+ rejects ab1.
        return value != null && Pattern.matches(regex, value);
    }

    /**
     * 生成指定位数的随机字母数字串
     */
    public static String getRandom4(int length) {
        // Draws from 36 symbols with SecureRandom. A length of 0 gives an empty string, and a
        // negative length throws from the StringBuilder constructor.
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        java.util.Random random = new java.security.SecureRandom();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    /**
     * 路径片段补齐结尾分隔符（含"\\"的按 Windows 路径），为空时返回空串
     */
    public static String getPathString(String path) {
        if (path == null || path.trim().isEmpty()) {
            return "";
        }
        // The separator follows the path's style: C:\dir becomes C:\dir\ and /opt/x becomes
        // /opt/x/. Blank input gives an empty string, but any other input is returned untrimmed.
        String separator = path.contains("\\") ? "\\" : "/";
        return path.endsWith("/") || path.endsWith("\\") ? path : path + separator;
    }

    /**
     * 以 file:// 开头的路径为MC所在机器的本地路径
     */
    public static boolean isWindowsLocalPath(String path) {
        return path != null && path.startsWith("file://");
    }

    /**
     * 远程目录不存在时创建
     */
    public static void createRemoteDirIfNotExist(kd.bos.mc.mode.Machine machine, String dir) throws Exception {
        // The quoted dir reaches the shell as one literal argument. mkdir -p also succeeds when
        // the directory already exists, and a non-zero exit throws with stderr as the message.
        SCPUtils.ShellResult result = SCPUtils.execShell(machine, "mkdir -p " + SCPUtils.quote(dir));
        if (!SCPUtils.isResultOk(result)) {
            throw new java.io.IOException(result.getStd_err());
        }
    }

    /**
     * 将本地目录下的内容上传到远程目录
     */
    public static void uploadLocalPath2RemoteDirectory(kd.bos.mc.mode.Machine machine, String localPath, String remoteDir) throws Exception {
        // The session is disconnected in finally after the upload.
        com.jcraft.jsch.Session session = SCPUtils.openSession(machine);
        try {
            SCPUtils.upload(session, new java.io.File(localPath), remoteDir);
        } finally {
            session.disconnect();
        }
    }
}
