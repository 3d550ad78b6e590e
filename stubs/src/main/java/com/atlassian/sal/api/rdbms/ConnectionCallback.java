// Stand-in for SAL's JDBC connection callback, written from the plugin's calls.
package com.atlassian.sal.api.rdbms;

import java.sql.Connection;

@FunctionalInterface
public interface ConnectionCallback<A> {

    A execute(Connection connection);
}
