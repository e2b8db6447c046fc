package com.ibm.nex.core.rest.client;

import com.ibm.nex.core.error.Severity;

/**
 * An error of a REST client. Its message is the component and the code, such as IOQCO1040,
 * or the message given with a severity.
 */
public class HttpClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpClientException(String component, int code) {
        super(component + code);
    }

    public HttpClientException(String component, int code, Throwable cause) {
        super(component + code, cause);
    }

    public HttpClientException(Severity severity, String message) {
        super(message);
    }
}
