/*
 * Immutable outcome of a gray completion or rollback, built by GrayOperationHelper. taskId is null
 * when the operation was refused before a task record was created; status is then failed and
 * message names the product. Otherwise taskId is the saved task's primary key as a string.
 */
package kd.bos.mc.upgrade.gray;

/** 灰度操作结果 */
public class GrayOperationResult {

    /**
     * The constant's name is appended to "gray" to form the agent command, e.g. grayROLLBACK.
     */
    public enum OperationType { COMPLETION, ROLLBACK }

    private final String taskId;
    private final String message;
    private final String status;
    private final OperationType operationType;

    public GrayOperationResult(String taskId, String message, String status, OperationType operationType) {
        this.taskId = taskId;
        this.message = message;
        this.status = status;
        this.operationType = operationType;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public OperationType getOperationType() {
        return operationType;
    }
}
