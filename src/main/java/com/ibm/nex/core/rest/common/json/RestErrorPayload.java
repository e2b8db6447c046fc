/*
 * Error body that the stub sends with its error statuses; Gson fills and writes the code and
 * message fields by their names, so renaming a field changes the JSON.
 */
package com.ibm.nex.core.rest.common.json;

/**
 * The JSON error body of a REST service.
 */
public class RestErrorPayload {

    private int code;

    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
