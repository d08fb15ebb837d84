/*
 * Carries the inputs of a work-key request: tenant number, data center id, encrypted schema id and
 * key size. The constructor sets those four of the six fields, and trust and trustDataKey are
 * exposed through isTrust and getTrustDataKey.
 */
package kd.bos.mc.common.entity.pojo;

/**
 * 工作密钥请求：租户、数据中心、用公钥加密的加密方案id；托管模式带用公钥加密的密钥，否则按keySize生成
 */
public class DataKeyDTO {

    private String tenantNumber;
    private long dcId;
    /**
     * Still encrypted with the data center public key; KmsHelper.getDecryptedSchemaId turns such a
     * value back with the matching private key.
     */
    private String encryptedSchemaId;
    private boolean trust;
    private String trustDataKey;
    private int keySize;

    public DataKeyDTO(String tenantNumber, long dcId, String encryptedSchemaId, int keySize) {
        this.tenantNumber = tenantNumber;
        this.dcId = dcId;
        this.encryptedSchemaId = encryptedSchemaId;
        this.keySize = keySize;
    }

    public String getTenantNumber() {
        return tenantNumber;
    }

    public long getDcId() {
        return dcId;
    }

    public String getEncryptedSchemaId() {
        return encryptedSchemaId;
    }

    public boolean isTrust() {
        return trust;
    }

    public String getTrustDataKey() {
        return trustDataKey;
    }

    public int getKeySize() {
        return keySize;
    }
}
