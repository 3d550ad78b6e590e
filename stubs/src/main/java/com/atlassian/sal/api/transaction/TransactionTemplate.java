// Stand-in for SAL's transaction template, written from the plugin's calls.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {

    <T> T execute(TransactionCallback<T> action);
}
