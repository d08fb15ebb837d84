/*
 * Reads stored license data through LicenseFileAPIService and runs the key flow of
 * DefGenerateKeyImpl directly. The flow fetches an RSA public key for a tenant and data center,
 * sends a secret encrypted with it, and finds the new data key deployed to ZooKeeper. Both the key
 * id and the deployed key are readable with that same public key.
 */
package kd.bos.mc.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.McApiLauncher;
import kd.bos.mc.api.StoreTestBase;
import kd.bos.mc.api.ZkTestServer;
import kd.bos.mc.api.service.impl.DefGenerateKeyImpl;
import kd.bos.mc.common.entity.pojo.DataKeyDTO;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

import org.junit.Test;

public class LicenseKeyJobsTest extends StoreTestBase {

    @Test
    public void storedLicensesReturned() throws Exception {
        Map<String, Object> r = call("LicenseFileAPIService", "{\"tenantId\":\"tenant1\"}");
        // errorcode is read through Number because the parsed JSON may hold it as any numeric
        // type.
        assertEquals(r.toString(), 100, ((Number) r.get("errorcode")).intValue());
        String data = r.get("data").toString();
        assertTrue(data, data.contains("\"users\":100") && data.contains("\"tenantType\":\"formal\"") && data.contains("\"softwareName\":\"HR\""));
        // A freshly created tenant has no licenses, so data prints as an empty array.
        r = call("CreateTenantService", "{\"tenantId\":\"t9\",\"enterpriseName\":\"N\",\"envNum\":\"cluster1\"}");
        r = call("LicenseFileAPIService", "{\"tenantId\":\"t9\"}");
        assertEquals(r.toString(), "[]", r.get("data").toString());
    }

    @Test
    public void publicKeyThenDataKeyDeployed() throws Exception {
        ZkTestServer.ensureRunning();
        DefGenerateKeyImpl impl = new DefGenerateKeyImpl();
        String pub = (String) ((Map<?, ?>) impl.generatePublicKey("tenant1", 5001).getData()).get("publicKey");
        // A second request for the same tenant and data center returns the same public key.
        assertEquals(pub, ((Map<?, ?>) impl.generatePublicKey("tenant1", 5001).getData()).get("publicKey"));
        // The public key arrives as Base64 of an X.509 encoding and is rebuilt here for encrypting
        // and decrypting.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pub)));
        // Requests a 256-bit data key. The reply's dataKeyId and the node under mc.kms.datakey
        // plus that id both decrypt with the public key.
        ApiResult r = impl.generateDataKey(new DataKeyDTO("tenant1", 5001, RSAEncrypterUtil.encrypt("s1", key), 256));
        String id = RSAEncrypterUtil.decrypt((String) ((Map<?, ?>) r.getData()).get("dataKeyId"), key);
        DefaultZookeeperSender zk = new DefaultZookeeperSender(3001L);
        String deployed = RSAEncrypterUtil.decrypt(zk.getData(zk.getCommonPropPath() + "mc.kms.datakey." + id), key);
        // 256 bits decode to 32 bytes.
        assertEquals(32, Base64.getDecoder().decode(deployed).length);
        // The printed result for the unknown data center 9999 mentions its id.
        assertTrue(McApiLauncher.toJson(impl.generatePublicKey("tenant1", 9999)).contains("9999"));
    }
}
