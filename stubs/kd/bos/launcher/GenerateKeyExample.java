// Stand-in for the host platform: its integration calling the console's IGenerateKey, e.g.
//   GenerateKeyExample tenant1 5001 schema1
// gets the data center's public key twice, encrypts the schema id with it and asks for a data key.
package kd.bos.launcher;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.service.impl.DefGenerateKeyImpl;
import kd.bos.mc.api.service.inf.IGenerateKey;
import kd.bos.mc.common.entity.pojo.DataKeyDTO;

public class GenerateKeyExample {

    public static void main(String[] args) throws Exception {
        McApiLauncher.prepareStore();
        IGenerateKey keys = new DefGenerateKeyImpl();
        long dcId = Long.parseLong(args[1]);
        ApiResult first = keys.generatePublicKey(args[0], dcId);
        System.out.println(McApiLauncher.toJson(first));
        System.out.println(McApiLauncher.toJson(keys.generatePublicKey(args[0], dcId)));
        if (first.getData() != null) {
            byte[] key = Base64.getDecoder().decode((String) ((Map<?, ?>) first.getData()).get("publicKey"));
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            DataKeyDTO dto = new DataKeyDTO(args[0], dcId, RSAEncrypterUtil.encrypt(args[2], publicKey), 256);
            System.out.println(McApiLauncher.toJson(keys.generateDataKey(dto)));
        }
        kd.bos.orm.Store.flush();
    }
}
