/*
 * Completes or rolls back a product's gray release on a cluster. Both public methods share
 * operate, which refuses at once when no application group is set. Otherwise it calls the upgrade
 * agent and saves a task record, which GrayOperationTaskHelper can read back by the id in the
 * result.
 */
package kd.bos.mc.upgrade.gray.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.upgrade.gray.GrayOperationResult;
import kd.bos.mc.upgrade.gray.GrayOperationResult.OperationType;
import kd.bos.mc.upgrade.gray.GrayOperationTaskHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.upgrade.UpgradeAgent;
import kd.bos.util.StringUtils;

/** 灰度完成/回滚：登记任务记录，由平台执行 */
public class GrayOperationHelper {

    private final long envId;
    private final String prod;
    private final String appGroup;

    public GrayOperationHelper(long envId, String prod, String appGroup) {
        this.envId = envId;
        this.prod = prod;
        this.appGroup = appGroup;
    }

    public GrayOperationResult completion() {
        return operate(OperationType.COMPLETION);
    }

    public GrayOperationResult rollback() {
        return operate(OperationType.ROLLBACK);
    }

    private GrayOperationResult operate(OperationType type) {
        // A refusal returns a failed result with no task id and writes nothing.
        if (StringUtils.isEmpty(appGroup)) {
            return new GrayOperationResult(null, ResManager.loadKDString("产品未配置灰度应用分组：", "GrayOperationHelper_0", "bos-mc-webapi") + prod, "failed", type);
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(GrayOperationTaskHelper.ENTITY);
        task.set("envid", envId);
        task.set("prod", prod);
        task.set("appgroup", appGroup);
        task.set("operationtype", type.toString());
        // The command is "gray" plus the constant name, e.g. grayCOMPLETION; if the agent throws,
        // the exception propagates and no task record is saved.
        String message = UpgradeAgent.run("gray" + type, envId, appGroup);
        // The record is saved only after the agent returns, so every saved task carries state
        // success.
        task.set("state", "success");
        SaveServiceHelper.save(new DynamicObject[]{task});
        // The primary key is read after the save, so the returned task id refers to the stored
        // record.
        return new GrayOperationResult(String.valueOf(task.getPkValue()), message, "success", type);
    }
}
