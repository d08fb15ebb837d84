/*
 * Creates, edits and deletes a data-center database template t2 through
 * EditDbCenterTemplateService. After each step it reads t2 back from the mc_datacenter_db_rule
 * entity as a DynamicObject. dbinfo maps database names to comma-separated key lists, and each
 * database becomes an entryentity row with a multi-valued dbkey field.
 */
package kd.bos.mc.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.api.StoreTestBase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.Test;

public class EditDbCenterTemplateServiceTest extends StoreTestBase {

    /**
     * reloadedStore is called only for its Store.reset, so that the lookup by number sees what the
     * last call saved.
     */
    private DynamicObject template() throws Exception {
        reloadedStore();
        return BusinessDataServiceHelper.loadSingle("mc_datacenter_db_rule", "number",
                new QFilter[]{new QFilter("number", "=", "t2")});
    }

    @Test
    public void newModifyDeletePersist() throws Exception {
        assertEquals("新增成功", call("EditDbCenterTemplateService", "{\"number\":\"t2\",\"operation\":\"new\","
                + "\"name\":\"T2\",\"parent\":\"2001\",\"dbinfo\":{\"db1\":\"sys, fi\",\"db2\":\"fi\"}}").get("description"));
        DynamicObject template = template();
        // With parent 2001, the new template sits at level 1.
        assertEquals(1, template.getInt("level"));
        // The second key of db1, taken from the spaced list, must resolve to base data id 1002.
        assertEquals(1002L, template.getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("dbkey").get(1).getLong("fbasedataid"));
        assertEquals("该编码已存在", call("EditDbCenterTemplateService",
                "{\"number\":\"t2\",\"operation\":\"new\",\"name\":\"T2\",\"dbinfo\":{\"db1\":\"sys\"}}").get("description"));
        // A modify replies with the template number as data and leaves db1 with the one key sent.
        assertEquals("t2", call("EditDbCenterTemplateService",
                "{\"number\":\"t2\",\"operation\":\"modify\",\"dbinfo\":{\"db1\":\"sys\"}}").get("data"));
        assertEquals(1, template().getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("dbkey").size());
        // A delete with a dbinfo entry removes just that database row, leaving one row out of two.
        // Without dbinfo, the whole template goes.
        assertEquals("删除分库信息成功", call("EditDbCenterTemplateService",
                "{\"number\":\"t2\",\"operation\":\"delete\",\"dbinfo\":{\"db1\":\"\"}}").get("description"));
        assertEquals(1, template().getDynamicObjectCollection("entryentity").size());
        assertEquals("删除模板成功", call("EditDbCenterTemplateService",
                "{\"number\":\"t2\",\"operation\":\"delete\"}").get("description"));
        assertFalse(reloadedStore().contains("\"t2\""));
    }

    @Test
    public void refusesUnknownKeysParentsAndTemplates() throws Exception {
        // Covers four refusals: an unknown key, a parent 999 that does not exist, a modify of an
        // unknown number and an unknown operation name.
        assertEquals("有分库标识不存在", call("EditDbCenterTemplateService",
                "{\"number\":\"t3\",\"operation\":\"new\",\"name\":\"T3\",\"dbinfo\":{\"db1\":\"nokey\"}}").get("description"));
        assertEquals("父节点不存在或父节点不能为二级子节点", call("EditDbCenterTemplateService",
                "{\"number\":\"t3\",\"operation\":\"new\",\"name\":\"T3\",\"parent\":\"999\",\"dbinfo\":{\"db1\":\"sys\"}}").get("description"));
        assertEquals("模板编码不存在", call("EditDbCenterTemplateService",
                "{\"number\":\"t9\",\"operation\":\"modify\",\"dbinfo\":{\"db1\":\"sys\"}}").get("description"));
        assertTrue(call("EditDbCenterTemplateService", "{\"number\":\"t9\",\"operation\":\"move\"}")
                .get("description").equals("该操作不存在"));
    }
}
