/*
 * Reads the task records that GrayOperationHelper saves, looked up by primary key.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 灰度操作任务（mc_gray_task） */
public class GrayOperationTaskHelper {

    public static final String ENTITY = "mc_gray_task";

    /**
     * Returns the task's stored state; an unknown id raises IllegalArgumentException with the id
     * appended, rather than returning null.
     */
    public static String getSummaryState(long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne(ENTITY, "state", new QFilter[]{new QFilter("id", "=", taskId)});
        if (Objects.isNull(task)) {
            throw new IllegalArgumentException(ResManager.loadKDString("灰度任务不存在：", "GrayOperationTaskHelper_0", "bos-mc-webapi") + taskId);
        }
        return task.getString("state");
    }
}
