/*
 * Gray completion: runs the completion of a product's gray release and returns the task id to poll.
 */
package kd.bos.mc.api.service.gray;

import kd.bos.mc.upgrade.gray.GrayOperationResult;
import kd.bos.mc.upgrade.gray.operation.GrayOperationHelper;

public class GrayCompletionService extends BaseGrayOperationService {

    @Override
    protected GrayOperationResult doGrayOperation(GrayOperationHelper operationHelper) {
        return operationHelper.completion();
    }
}
