/*
 * Numeric error codes shared by the data store management client; HTTP failures, I/O failures and
 * server-reported error payloads are each mapped to one of these codes.
 */
package com.ibm.nex.rest.client.datastore.management;

public interface DataStoreManagementClientErrors {

    public static final int UNKNOWN_ERROR = 1000;

    public static final int IO_ERROR = 1002;

    public static final int UNAUTHORIZED_ERROR = 1040;

    public static final int FORBIDDEN_ACCESS_ERROR = 1045;

    public static final int REST_RESOURCE_ERROR = 1049;

	public static final int OPTIM_DATASTORES_NOT_FOUND_ERROR = 1047;
	
	public static final int OPTIM_DIR_NOT_FOUND_ERROR = 1048;
	
    public static final int SERVER_PAGE_NOT_FOUND = 1046;

}
