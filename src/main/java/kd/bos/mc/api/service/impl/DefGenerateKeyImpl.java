/*
 * Issues RSA key pairs and work (data) keys for each data center in a tenant. generatePublicKey
 * creates or reuses a key pair record and returns its public half. generateDataKey relies on the
 * private half of that pair: it uses it to decrypt the requested schema id and to encrypt the
 * stored and returned values. So the public key has to be generated for a data center before data
 * keys can be issued there. The data key path picks the tenant's single master key or creates one,
 * reuses or creates the data key for that master key, data center and schema, then deploys it to
 * the tenant's cluster. Every failure comes back as an error ApiResult rather than a thrown
 * exception.
 */
package kd.bos.mc.api.service.impl;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.service.inf.IGenerateKey;
import kd.bos.mc.common.entity.pojo.DataKeyDTO;
import kd.bos.mc.deploy.KmsKeyApiDeployer;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.kms.KmsCmkStatus;
import kd.bos.mc.kms.KmsHelper;
import kd.bos.mc.kms.save.KmsDataKeySaveService;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.codec.binary.Base64;

/**
 * 系统集成接口默认实现
 */
public class DefGenerateKeyImpl implements IGenerateKey {

    /**
     * Repeated calls for the same data center return the same public key, because an existing
     * record is reused. The response also carries the request id, and a success log entry is
     * written.
     */
    @Override
    public ApiResult generatePublicKey(String tenantNumber, long dcId) {
        long tenantId = TenantService.getTenantIdByNumber(tenantNumber);
        // The tenant must own the data center. generateDataKey runs the same check first.
        if (!DataCenterService.isExistTenant(dcId, tenantId)) {
            return error(String.format(ResManager.loadKDString(
                    "租户[%1$s]下不存在该数据中心[%2$s]，请检查参数", "DefGenerateKeyImpl_0", "bos-mc-webapi"),
                    tenantNumber, dcId));
        }
        try {
            String publicKey = generateEncryptKey(tenantId, dcId);
            Map<String, Object> data = new HashMap<>(2);
            data.put("publicKey", publicKey);
            data.put("requestId", RequestContext.get().getRequestId());

            Tools.addLog("mc_kms_encrypt_key",
                    ResManager.loadKDString("获取公钥", "DefGenerateKeyImpl_1", "bos-mc-webapi"),
                    String.format(ResManager.loadKDString("数据中心[%s]获取公钥成功", "DefGenerateKeyImpl_2", "bos-mc-webapi"), dcId));

            return success(ResManager.loadKDString("获取公钥成功。", "DefGenerateKeyImpl_3", "bos-mc-webapi"), data);
        } catch (Exception e) {
            // Failures from generating or saving the key pair are reported with their message.
            return error(ResManager.loadKDString("获取公钥失败：", "DefGenerateKeyImpl_4", "bos-mc-webapi") + e.getMessage());
        }
    }

    /**
     * Each step returns at its first failure, in this order: tenant/data center check, cluster,
     * private key, schema id, master key, data key, deploy, response.
     */
    @Override
    public ApiResult generateDataKey(DataKeyDTO dataKeyDTO) {
        String tenantNumber = dataKeyDTO.getTenantNumber();
        long tenantId = TenantService.getTenantIdByNumber(tenantNumber);
        long dcId = dataKeyDTO.getDcId();
        if (!DataCenterService.isExistTenant(dcId, tenantId)) {
            return error(String.format(ResManager.loadKDString(
                    "租户[%1$s]下不存在该数据中心[%2$s]，请检查参数", "DefGenerateKeyImpl_0", "bos-mc-webapi"),
                    tenantNumber, dcId));
        }

        // The cluster is needed later for the deployer, and it is checked before any key is read
        // or created.
        Long clusterId = TenantService.getClusterId(tenantId);
        if (Objects.isNull(clusterId)) {
            return error(ResManager.loadKDString("所属集群不存在，请检查租户参数。",
                     "DefGenerateKeyImpl_5", "bos-mc-webapi"));
        }

        PrivateKey prk;
        try {
            prk = KmsService.getPrivateKey(dcId);
            // A null private key is reported as the data center having no key pair yet.
            if (Objects.isNull(prk)) {
                return error(ResManager.loadKDString("该数据中心未生成公私钥，请确认。",
                         "DefGenerateKeyImpl_6", "bos-mc-webapi"));
            }
        } catch (Exception e) {
            return error(String.format(ResManager.loadKDString("获取私钥失败：%s",
                     "DefGenerateKeyImpl_7", "bos-mc-webapi"), e.getMessage()));
        }

        String encryptedSchemaId = dataKeyDTO.getEncryptedSchemaId();
        // The schema id arrives encrypted and is decrypted with this data center's private key. An
        // empty result is rejected.
        String schemaId = KmsHelper.getDecryptedSchemaId(prk, encryptedSchemaId);
        if (StringUtils.isEmpty(schemaId)) {
            return error(ResManager.loadKDString("无法获取加密方案ID，请检查参数。",
                     "DefGenerateKeyImpl_8", "bos-mc-webapi"));
        }

        DynamicObject[] kmsList = KmsService.getKms4Api(tenantId);
        // More than one master key for the tenant is rejected. With none, one is created, so the
        // tenant's first data key request also creates its master key.
        if(kmsList.length>1){
            return error(ResManager.loadKDString("该数据中心存在多个启用的主密钥，请检查苍穹密钥管理配置。",
                     "DefGenerateKeyImpl_9", "bos-mc-webapi"));
        }
        if(kmsList.length==0){
            kmsList = new DynamicObject[]{generateKms(tenantNumber, tenantId)};
        }
        long cmkId = kmsList[0].getLong("id");
        // A data key is looked up by master key, data center and schema. It is created only when
        // none exists, so a repeated request redeploys the existing key.
        DynamicObject dataKey = KmsService.getDataKey(cmkId, dcId, schemaId);
        if (Objects.isNull(dataKey)) {
            try {
                dataKey = generateDataKey(cmkId, dcId, schemaId, prk, dataKeyDTO);
            } catch (Exception e) {
                return error(ResManager.loadKDString("保存工作密钥失败：",
                         "DefGenerateKeyImpl_10", "bos-mc-webapi") + e.getMessage());
            }
        }

        String dataKeyId = dataKey.getString("id");
        try {
            // The deploy runs for both new and reused keys. It sends the key id and the encrypted
            // form from KmsDataKeySaveService.getEncrypted.
            KmsKeyApiDeployer deployer = new KmsKeyApiDeployer(new McDeploySender(clusterId));
            deployer.setDataKeyId(dataKeyId);
            deployer.setDataKey(KmsDataKeySaveService.getEncrypted(dataKey, prk));
            deployer.doDeploy();
        } catch (Exception e) {
            return error(ResManager.loadKDString("发布工作密钥失败：",
                     "DefGenerateKeyImpl_11", "bos-mc-webapi") + e.getMessage());
        }

        try {
            Map<String, Object> data = new HashMap<>(2);
            // The returned key id is encrypted with the private key by RSAEncrypterUtil, not sent
            // as plain text.
            String encryptDataKeyId = RSAEncrypterUtil.encrypt(dataKeyId, prk);
            data.put("dataKeyId", encryptDataKeyId);
            data.put("requestId", RequestContext.get().getRequestId());

            Tools.addLog("mc_kms_data_key",
                    ResManager.loadKDString("获取工作密钥", "DefGenerateKeyImpl_12", "bos-mc-webapi"),
                    String.format(ResManager.loadKDString("数据中心[%s]获取工作密钥成功", "DefGenerateKeyImpl_13", "bos-mc-webapi"), dcId));

            return success(ResManager.loadKDString("获取工作密钥成功。", "DefGenerateKeyImpl_14", "bos-mc-webapi"), data);
        } catch (Exception e) {
            return error(ResManager.loadKDString("获取工作密钥失败：", "DefGenerateKeyImpl_15", "bos-mc-webapi") + e.getMessage());
        }
    }

    /**
     * An existing record is returned as is. Otherwise KmsHelper creates a pair, and both halves
     * are stored Base64-encoded with the tenant, data center and enable flag "1". A null pair
     * throws, and the caller turns that into an error.
     */
    private String generateEncryptKey(long tenantId, long dcId) throws Exception {
        DynamicObject encryptKey = KmsService.getEncryptKey(dcId);
        if (encryptKey == null) {
            KeyPair keyPair = KmsHelper.generateEncryptKey(dcId);
            if (Objects.isNull(keyPair)) {
                throw new Exception(ResManager.loadKDString("生成公钥失败，请查看MC日志。",
                         "DefGenerateKeyImpl_16", "bos-mc-webapi"));
            }

            String publicKey = Base64.encodeBase64String(keyPair.getPublic().getEncoded());
            String privateKey = Base64.encodeBase64String(keyPair.getPrivate().getEncoded());

            encryptKey = BusinessDataServiceHelper.newDynamicObject("mc_kms_encrypt_key");
            encryptKey.set("number", UUID.randomUUID());
            encryptKey.set("createtime", System.currentTimeMillis());
            encryptKey.set("tenant", tenantId);
            encryptKey.set("dc", dcId);
            encryptKey.set("enable", "1");
            encryptKey.set("publicKey", publicKey);
            encryptKey.set("privateKey", privateKey);

            SaveServiceHelper.save(new DynamicObject[]{encryptKey});
        }
        return encryptKey.getString("publicKey");
    }

    /**
     * In trust mode the caller's key is decrypted with the private key. Otherwise KmsHelper
     * generates one of the requested size. An empty result throws, with a message that depends on
     * the mode.
     */
    private DynamicObject generateDataKey(long cmkId, long dcId, String schemaId, PrivateKey prk, DataKeyDTO dataKeyDTO) throws Exception {
        boolean isTrust = dataKeyDTO.isTrust();
        String workKey;
        if (isTrust) {
            workKey = RSAEncrypterUtil.decrypt(dataKeyDTO.getTrustDataKey(), prk);
        } else {
            int keySize = dataKeyDTO.getKeySize();
            workKey = KmsHelper.generateDataKey(cmkId, dcId, schemaId , keySize);
        }

        if (workKey == null || StringUtils.isEmpty(workKey)) {
            String message = ResManager.loadKDString("生成工作密钥失败，请检查MC日志。", "DefGenerateKeyImpl_17", "bos-mc-webapi");
            if (isTrust) {
                message = ResManager.loadKDString("无法获取托管密钥，请检查参数。", "DefGenerateKeyImpl_18", "bos-mc-webapi");
            }
            throw new Exception(message);
        }

        DynamicObject dataKey = BusinessDataServiceHelper.newDynamicObject("mc_kms_data_key");
        // The id is assigned before saving, because the caller reads it right away for the deploy
        // and the response.
        dataKey.set("id", DB.genLongId("T_MC_KMS_DATA_KEY"));
        dataKey.set("number", UUID.randomUUID());
        dataKey.set("createtime", System.currentTimeMillis());
        dataKey.set("cmk", cmkId);
        dataKey.set("dcid", dcId);
        dataKey.set("schema", schemaId);
        dataKey.set("enable", "1");
        // The datakey field holds the work key encrypted with RSAEncrypterUtil.
        // KmsDataKeySaveService.setEncrypted also stores a form of it on the same record before
        // the save.
        String encryptDataKey = RSAEncrypterUtil.encrypt(workKey, prk);
        dataKey.set("datakey", encryptDataKey);
        dataKey.set("istrust", isTrust);
        KmsDataKeySaveService.setEncrypted(dataKey, workKey);
        SaveServiceHelper.save(new DynamicObject[]{dataKey});
        return dataKey;
    }

    /**
     * Builds and saves an enabled aes256 master key for the tenant's cluster. It is named tenant
     * number plus a formatted timestamp and linked to the tenant through the "tenant" collection.
     */
    private DynamicObject generateKms(String tenantNumber, long tenantId){
        Date now = TimeServiceHelper.now();
        String time = DateUtils.formatDate(now, "yyyyMMddHHmmssSSS");
        String name = String.format("%s_%s", tenantNumber, time );
        DynamicObject kms = BusinessDataServiceHelper.newDynamicObject("mc_kms_entity");
        kms.set("name", name);
        kms.set("cluster", TenantService.getClusterId(tenantId));
        // A UUID string is 36 characters with hyphens, so only its first 30 are kept as the
        // number.
        kms.set("number", UUID.randomUUID().toString().substring(0,30));
        kms.set("createtime", now);
        kms.set("modifytime", now);
        kms.set("description", ResManager.loadKDString("通过接口创建","DefGenerateKeyImpl_19", "bos-mc-webapi"));
        kms.set("type", "1");
        kms.set("enable", "1");
        kms.set("keystatus", KmsCmkStatus.ENABLED.getStatus());
        kms.set("encrypt", "aes256");
        kms.set("mode", 3);
        DynamicObjectCollection tenants = kms.getDynamicObjectCollection("tenant");
        DynamicObject relation = tenants.addNew();
        relation.set("fbasedataid", tenantId);
        SaveServiceHelper.save(new DynamicObject[]{kms});
        return kms;
    }

    /**
     * This class does not extend McApiService, so these wrappers delegate to its static result
     * builders.
     */
    private ApiResult error(String message) {
        return McApiService.error(message);
    }

    private ApiResult success(String message, Object data) {
        return McApiService.success(message, data);
    }
}
