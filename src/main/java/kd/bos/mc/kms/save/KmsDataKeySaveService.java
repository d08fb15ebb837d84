/*
 * Converts a work key between its stored form and its publishing form.
 */
package kd.bos.mc.kms.save;

import java.security.PrivateKey;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.encrypt.impl.RSAEncrypterUtil;

/**
 * 工作密钥的保存形式：记录上存平台加密的密钥（encryptedkey），发布时转为私钥加密、集群用公钥解开的形式
 */
public class KmsDataKeySaveService {

    public static void setEncrypted(DynamicObject dataKey, String workKey) {
        dataKey.set("encryptedkey", Encrypters.encode(workKey));
    }

    public static String getEncrypted(DynamicObject dataKey, PrivateKey prk) throws Exception {
        // Expects the field to have been written by setEncrypted. It decodes that value with
        // Encrypters, then RSA-encrypts the plain key with the private key; errors propagate.
        return RSAEncrypterUtil.encrypt(Encrypters.decode(dataKey.getString("encryptedkey")), prk);
    }
}
