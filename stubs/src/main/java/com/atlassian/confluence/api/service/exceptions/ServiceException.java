// Stand-in for the host REST API's unchecked service exception.
package com.atlassian.confluence.api.service.exceptions;

public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
