// Stand-in host: SAL's TransactionTemplate on the ActiveObjects database's per-thread transaction.
package host.ao;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

public class AoTransactionTemplate implements TransactionTemplate {
    private final AoDatabase database;

    public AoTransactionTemplate(AoDatabase database) {
        this.database = database;
    }

    @Override
    public <T> T execute(TransactionCallback<T> action) {
        return database.inTransaction(connection -> action.doInTransaction());
    }
}
