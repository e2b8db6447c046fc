package com.ibm.nex.rest.client.datastore.management;

import com.ibm.nex.core.rest.client.HttpClientException;
import com.ibm.nex.core.rest.ocm.json.JDBCDriverFileContent;
import com.ibm.nex.core.rest.ocm.json.OptimConnectionItemList;
import com.ibm.nex.database.common.ConnectionInformation;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * A client of the datastore connection REST service of the connection manager (OCM).
 */
public interface HttpDataStoreManagementClient {

    /**
     * Signs in at the login url and keeps the session cookies.
     */
    void authenticateToOCM(String url);

    Cookie[] getCookies();

    void setCookies(Cookie[] cookies);

    /**
     * Adds the connections; one whose name is held already is passed over.
     */
    void addDatastoreConnections(List<ConnectionInformation> datastoreConnections) throws HttpClientException;

    OptimConnectionItemList getDataStoreConnections() throws HttpClientException;

    ConnectionInformation getDataStoreConnectionById(String dataStoreId) throws HttpClientException;

    ConnectionInformation getDataStoreConnectionByName(String dataStoreName) throws HttpClientException;

    JDBCDriverFileContent downloadDriverFiles(String vendor, String version) throws HttpClientException;

    /**
     * @return whether the service could connect to the directory's datastore
     */
    boolean testConnectionToOptimDirectory(String optimDirId) throws HttpClientException;
}
