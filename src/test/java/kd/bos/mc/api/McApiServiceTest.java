/*
 * Exercises the McApiService checks, both through call and through a direct beforeCustomService.
 * The caller's id and IP are set through system properties. The tests expect admin-only and
 * platform-only refusals, parameter validation messages, and conversion of string and JSON values
 * into typed fields.
 */
package kd.bos.mc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;

import org.junit.Test;

public class McApiServiceTest extends StoreTestBase {

    /**
     * An admin-level service whose fields cover each converted type. code is required, at most 5
     * characters and letters only; the rest may be absent, and tenant must exist as a billno in
     * mc_tenants.
     */
    @McApiAuth(type = 2)
    public static class AdminOnly extends McApiService {
        @McApiParam(length = 5, regex = "^[a-z]+$", regexMsg = "letters only")
        public String code;
        @McApiParam(notNull = false)
        public int count;
        @McApiParam(notNull = false)
        public long id;
        @McApiParam(notNull = false)
        public boolean flag;
        @McApiParam(notNull = false)
        public List<String> names;
        @McApiParam(notNull = false)
        public JSONObject data;
        @McApiParam(notNull = false)
        @McApiOrm(entity = "mc_tenants", field = "billno")
        public String tenant;

        @Override
        public ApiResult doCustomService(Map<String, Object> params) {
            return success(null);
        }
    }

    private Object description(String params) throws Exception {
        return call(AdminOnly.class.getName(), params).get("description");
    }

    @Test
    public void adminServiceRefusesOtherUsers() throws Exception {
        System.setProperty("mc.userId", "3");
        assertEquals("仅允许管理员账号访问该接口。", description("{\"code\":\"ab\"}"));
        System.setProperty("mc.userId", "1");
        assertEquals("成功", description("{\"code\":\"ab\"}"));
    }

    @Test
    public void platformServiceRefusesOtherUsersAndIps() throws Exception {
        String params = "{\"key\":\"k_1\",\"name\":\"K\"}";
        System.setProperty("mc.userId", "3");
        assertEquals("仅允许苍穹平台访问该接口。", call("EditDbKeyService", params).get("description"));
        System.setProperty("mc.userId", "2");
        System.setProperty("mc.loginIP", "203.0.113.6");
        System.setProperty("mc.api.address", "198.51.*");
        assertEquals("未授权访问该接口，请联系管理员", call("EditDbKeyService", params).get("description"));
        System.setProperty("mc.api.address", "203.0.*");
        assertEquals(100, call("EditDbKeyService", params).get("errorcode"));
    }

    @Test
    public void badParametersAreRefused() throws Exception {
        System.setProperty("mc.userId", "1");
        assertEquals("存在必填参数为空：code", description("{}"));
        assertEquals("参数[code]的值超出指定长度[5]", description("{\"code\":\"abcdef\"}"));
        assertEquals("letters only：[a1]", description("{\"code\":\"a1\"}"));
        assertEquals("参数[count]值必须为整数：x", description("{\"code\":\"a\",\"count\":\"x\"}"));
        assertEquals("数据[tenant=nobody]在实体[mc_tenants]中不存在",
                description("{\"code\":\"a\",\"tenant\":\"nobody\"}"));
    }

    @Test
    public void goodParametersAreConverted() throws Exception {
        System.setProperty("mc.userId", "1");
        AdminOnly service = new AdminOnly();
        // String numbers and booleans become int, long and boolean fields, and list items become
        // strings, so 2 reads as "2". The JSON object is kept as is, and tenant1 passes the
        // mc_tenants lookup.
        assertTrue(service.beforeCustomService(JSONObject.parseObject("{\"code\":\"ab\",\"count\":\"7\",\"id\":\"12\","
                + "\"flag\":\"true\",\"names\":[1,2],\"data\":{\"a\":1},\"tenant\":\"tenant1\"}")));
        assertEquals(7, service.count);
        assertEquals(12L, service.id);
        assertTrue(service.flag);
        assertEquals("2", service.names.get(1));
        assertEquals(1, service.data.getIntValue("a"));
        assertEquals("tenant1", service.tenant);
    }
}
