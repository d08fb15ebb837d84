/*
 * Computes tenant signatures and fetches the light-deployment temporary license.
 */
package kd.bos.mc.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 许可工具
 */
public class LicenseUtil {

    /**
     * 租户签名：租户编码与创建时间的SHA-256摘要(十六进制)
     */
    public static String generateSignature(String tenantNumber, String createTime) {
        return generateSignature(tenantNumber, createTime, null);
    }

    /**
     * 租户签名
     *
     * @param salt 附加因子，为空时不参与
     */
    public static String generateSignature(String tenantNumber, String createTime, String salt) {
        // Parts are joined with |: t1, c and salt s give t1|c|s, while a null or empty salt gives
        // t1|c. The two-argument form therefore equals a call with an empty salt.
        String text = tenantNumber + "|" + createTime + (salt == null || salt.isEmpty() ? "" : "|" + salt);
        // The UTF-8 bytes are hashed with SHA-256 and returned as 64 lowercase hex characters.
        return DigestUtils.sha256Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** 轻量化部署的临时许可：已保存的类型为lightdev的临时许可 */
    public static com.alibaba.fastjson.JSONObject getLic4LightDev(long tenantId, String signature) {
        // Delegates with the fixed license type lightdev.
        return TmpLicenseUtils.get(tenantId, signature, "lightdev");
    }
}
