/*
 * Loads key records by tenant, data center and schema, each filtered to enabled rows, and turns a
 * data center's stored private key into a Java PrivateKey. getPrivateKey builds on getEncryptKey.
 */
package kd.bos.mc.service;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 密钥服务：主密钥（mc_kms_entity）、数据中心公私钥（mc_kms_encrypt_key）、工作密钥（mc_kms_data_key）
 */
public class KmsService {

    /** 租户启用的主密钥 */
    public static DynamicObject[] getKms4Api(long tenantId) {
        return BusinessDataServiceHelper.load("mc_kms_entity", "id", new QFilter[]{
                new QFilter("tenant.fbasedataid", "=", tenantId), new QFilter("enable", "=", "1")});
    }

    /**
     * Returns the enabled public/private key record of a data center, or null when none is
     * enabled.
     */
    public static DynamicObject getEncryptKey(long dcId) {
        return BusinessDataServiceHelper.loadSingle("mc_kms_encrypt_key", "*", new QFilter[]{
                new QFilter("dc", "=", dcId), new QFilter("enable", "=", "1")});
    }

    /**
     * Returns the enabled work key for a master key, a data center and a schema; all four filters
     * must match.
     */
    public static DynamicObject getDataKey(long cmkId, long dcId, String schemaId) {
        return BusinessDataServiceHelper.loadSingle("mc_kms_data_key", "*", new QFilter[]{new QFilter("cmk", "=", cmkId),
                new QFilter("dcid", "=", dcId), new QFilter("schema", "=", schemaId), new QFilter("enable", "=", "1")});
    }

    /** 数据中心的私钥，未生成时为null */
    public static PrivateKey getPrivateKey(long dcId) throws Exception {
        DynamicObject encryptKey = getEncryptKey(dcId);
        if (encryptKey == null) {
            return null;
        }
        // The privateKey field holds Base64 text of a PKCS#8 encoded RSA key; a malformed value
        // throws from decode or generatePrivate.
        byte[] encoded = Base64.getDecoder().decode(encryptKey.getString("privateKey"));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }
}
