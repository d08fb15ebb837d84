/*
 * Unchecked exception that FlowControl throws when the cluster or a chosen data center is already
 * upgrading.
 */
package kd.bos.mc.upgrade;

/** 升级异常 */
public class UpdateException extends RuntimeException {
    public UpdateException(String message) {
        super(message);
    }
}
