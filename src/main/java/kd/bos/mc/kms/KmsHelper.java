/*
 * Generates key material with standard JCA classes and decrypts an RSA-protected schema id. All
 * three methods catch any exception, log it and return null, so every caller has to check for
 * null.
 */
package kd.bos.mc.kms;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;

import javax.crypto.KeyGenerator;

import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * 密钥生成：数据中心RSA公私钥对，AES工作密钥；失败记日志返回null
 */
public class KmsHelper {

    private static final Logger LOGGER = LoggerBuilder.getLogger(KmsHelper.class);

    /**
     * Creates a 2048-bit RSA pair; dcId is used only in the log message.
     */
    public static KeyPair generateEncryptKey(long dcId) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            LOGGER.error("key pair of data center {} failed: {}", dcId, e.getMessage());
            return null;
        }
    }

    /** keySize位的AES密钥（Base64） */
    public static String generateDataKey(long cmkId, long dcId, String schemaId, int keySize) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // init takes bits, so 256 yields a 32-byte key, which is 44 Base64 characters. An
            // unsupported size such as 100 throws, and the method returns null. cmkId, dcId and
            // schemaId only feed the log.
            generator.init(keySize);
            return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
        } catch (Exception e) {
            LOGGER.error("data key (cmk {}, dc {}, schema {}) failed: {}", cmkId, dcId, schemaId, e.getMessage());
            return null;
        }
    }

    /** 用私钥解密加密方案id，无法解密时为null */
    public static String getDecryptedSchemaId(PrivateKey prk, String encryptedSchemaId) {
        try {
            return RSAEncrypterUtil.decrypt(encryptedSchemaId, prk);
        } catch (Exception e) {
            LOGGER.error("schema id not decrypted: {}", e.getMessage());
            return null;
        }
    }
}
