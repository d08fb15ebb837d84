/*
 * Adds, renames and deletes a database key through EditDbKeyService, where a request without
 * operation creates the key. It also checks that a key attached to a data center cannot be
 * modified or deleted.
 */
package kd.bos.mc.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kd.bos.mc.api.StoreTestBase;

import org.junit.Test;

public class EditDbKeyServiceTest extends StoreTestBase {

    @Test
    public void newModifyDeletePersist() throws Exception {
        assertEquals(100, call("EditDbKeyService", "{\"key\":\"hr_db\",\"name\":\"HR\"}").get("errorcode"));
        assertTrue(reloadedStore().contains("\"hr_db\""));
        assertEquals("分库标识[hr_db]已存在", call("EditDbKeyService", "{\"key\":\"hr_db\",\"name\":\"HR\"}").get("description"));
        // Renames hr_db to People; the key itself stays the same.
        assertEquals(100, call("EditDbKeyService", "{\"key\":\"hr_db\",\"name\":\"People\",\"operation\":\"modify\"}").get("errorcode"));
        assertTrue(reloadedStore().contains("\"People\""));
        // Delete still takes a name, and it leaves a log line in the store naming the key.
        assertEquals(100, call("EditDbKeyService", "{\"key\":\"hr_db\",\"name\":\"x\",\"operation\":\"delete\"}").get("errorcode"));
        assertFalse(reloadedStore().contains("\"hr_db\""));
        assertTrue(reloadedStore().contains("调用编辑分库标识接口删除分库标识[hr_db]成功。"));
    }

    @Test
    public void refusesBadKeysAndAssociatedKeys() throws Exception {
        // A key starting with a digit fails the pattern check.
        assertEquals("分库标识只能由数字，字母(Aa-Zz)，_（下划线），.（英文句号）和$组成,且不能以数字开头。",
                call("EditDbKeyService", "{\"key\":\"1a\",\"name\":\"x\"}").get("description"));
        // sys is in use by 5001, so it cannot be modified.
        assertEquals("存在数据中心[5001]已关联该标识，不可修改",
                call("EditDbKeyService", "{\"key\":\"sys\",\"name\":\"x\",\"operation\":\"modify\"}").get("description"));
        // a key held by a database together with another key
        call("EditDbKeyService", "{\"key\":\"hr_db\",\"name\":\"HR\"}");
        // Attaches hr_db to 5002 together with sys in one database, which is then enough to block
        // the delete.
        assertEquals(100, call("AddDataBaseService", "{\"dcId\":5002,\"dbId\":8001,\"dbKey\":\"sys,hr_db\",\"dbSchema\":\"mc_dc2_sys\"}").get("errorcode"));
        assertEquals("存在数据中心[5002]已关联该标识，不可删除",
                call("EditDbKeyService", "{\"key\":\"hr_db\",\"name\":\"x\",\"operation\":\"delete\"}").get("description"));
        // An unknown key is named as missing.
        assertEquals("分库标识[none]不存在",
                call("EditDbKeyService", "{\"key\":\"none\",\"name\":\"x\",\"operation\":\"delete\"}").get("description"));
    }
}
