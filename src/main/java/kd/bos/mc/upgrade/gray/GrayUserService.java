/*
 * Stores gray strategy rows for one cluster. save removes the existing rows of a data center and
 * then writes one row per GrayDeployInfo, which GrayAppUtils and GrayStrategyProcessor later read.
 */
package kd.bos.mc.upgrade.gray;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 灰度策略记录（mc_gray_strategy），按数据中心整体替换 */
public class GrayUserService {

    public static final String ENTITY = "mc_gray_strategy";
    private final long envId;

    public GrayUserService(long envId) {
        this.envId = envId;
    }

    public void save(long dcId, List<GrayDeployInfo> infos) {
        // dcid is stored as a string, so the id is converted to match. Deleting first makes a
        // repeated save replace rows rather than duplicate them, and an empty list simply clears
        // the data center.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("dcid", "=", String.valueOf(dcId))});
        for (GrayDeployInfo info : infos) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("envid", envId);
            // Each row takes its data center from the info, not from the dcId argument, so the two
            // should agree for the next save to find these rows.
            row.set("dcid", info.dcId);
            row.set("prodnum", info.prodNum);
            row.set("appids", info.appIds);
            row.set("appgroup", info.appGroup);
            // Users are kept as one comma-joined string, e.g. [u1, u2] becomes "u1,u2".
            row.set("users", String.join(",", info.users));
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
