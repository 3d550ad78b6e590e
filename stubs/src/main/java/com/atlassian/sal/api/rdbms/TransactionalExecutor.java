// Stand-in for SAL's transactional executor, which hands a callback the transaction's JDBC connection.
package com.atlassian.sal.api.rdbms;

public interface TransactionalExecutor {

    <A> A execute(ConnectionCallback<A> callback);
}
