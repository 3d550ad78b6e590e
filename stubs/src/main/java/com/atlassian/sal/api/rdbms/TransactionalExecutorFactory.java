// Stand-in for SAL's transactional executor factory, written from the plugin's calls.
package com.atlassian.sal.api.rdbms;

public interface TransactionalExecutorFactory {

    TransactionalExecutor create();
}
