package com.ibm.nex.core.error;

/**
 * The severity of an error.
 */
public enum Severity {

    ERROR

}
