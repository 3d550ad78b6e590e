// Stand-in for SAL's message type returned by upgrade tasks.
package com.atlassian.sal.api.message;

public interface Message {
}
