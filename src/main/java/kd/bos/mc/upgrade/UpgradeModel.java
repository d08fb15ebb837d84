/*
 * Upgrade mode kept on UpgradeParam; FlowControl records its name in the model field of the state
 * record.
 */
package kd.bos.mc.upgrade;

/** 升级模式：元数据（蓝绿）、预置业务数据 */
public enum UpgradeModel {
    META, PRE_INS_DATA
}
