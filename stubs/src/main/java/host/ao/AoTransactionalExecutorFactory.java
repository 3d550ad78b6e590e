// Stand-in host: SAL's TransactionalExecutorFactory; its executors hand callbacks the JDBC
// connection of the thread's ActiveObjects transaction.
package host.ao;

import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

public class AoTransactionalExecutorFactory implements TransactionalExecutorFactory {
    private final AoDatabase database;

    public AoTransactionalExecutorFactory(AoDatabase database) {
        this.database = database;
    }

    @Override
    public TransactionalExecutor create() {
        return new TransactionalExecutor() {
            @Override
            public <A> A execute(com.atlassian.sal.api.rdbms.ConnectionCallback<A> callback) {
                return database.inTransaction(callback::execute);
            }
        };
    }
}
