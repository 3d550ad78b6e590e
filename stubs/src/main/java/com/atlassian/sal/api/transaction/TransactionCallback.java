// Stand-in for SAL's transaction callback, the lambda target of TransactionTemplate and ActiveObjects.
package com.atlassian.sal.api.transaction;

@FunctionalInterface
public interface TransactionCallback<T> {

    T doInTransaction();
}
