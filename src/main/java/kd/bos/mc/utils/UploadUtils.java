/*
 * Reads the patch warehouse settings from the first mc_patchwarehouse_entity row, loading all rows
 * on every call.
 */
package kd.bos.mc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.Machine;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 补丁仓库（mc_patchwarehouse_entity：machine、path） */
public class UploadUtils {

    private static DynamicObject warehouse() {
        DynamicObject[] rows = BusinessDataServiceHelper.load("mc_patchwarehouse_entity", "machine,path", null);
        // With no rows, a new unsaved object is used, so machine and path read as unset.
        return rows.length == 0 ? new DynamicObject("mc_patchwarehouse_entity") : rows[0];
    }

    public static Machine getPatchWarehouseMachine() {
        return Machine.of(warehouse().get("machine"));
    }

    /** 仓库根目录，以"/"结尾 */
    public static String getPatchWarehousePath() {
        // getPathString gives a backslash ending for Windows-style paths and an empty string for a
        // blank one.
        return Tools.getPathString(warehouse().getString("path"));
    }
}
