/*
 * Runs an action up to three times in a row with no pause, returning on the first success.
 */
package kd.bos.mc.common.utils;

/**
 * 重试工具：失败后重试，最多3次，仍失败时抛出最后一次的异常
 */
public class RetryHelper {

    public interface Action {
        void run() throws Exception;
    }

    public static void apply(Action action) throws Exception {
        for (int i = 1; ; i++) {
            try {
                action.run();
                return;
            } catch (Exception e) {
                // Failures in attempts 1 and 2 are swallowed, and attempt 3 rethrows its failure.
                // Errors are not caught.
                if (i >= 3) {
                    throw e;
                }
            }
        }
    }
}
