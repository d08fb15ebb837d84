// Stand-in for the host platform: a transaction; closing a handle marked for rollback restores
// the store to its state when the transaction began, otherwise the changes are written.
package kd.bos.db.tx;

import kd.bos.orm.Store;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = Store.begin();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        Store.end(snapshot, rollback);
    }
}
