// Stand-in for SAL's exception thrown when a request has no WebSudo session.
package com.atlassian.sal.api.websudo;

public class WebSudoSessionException extends Exception {

    public WebSudoSessionException(String message) {
        super(message);
    }
}
