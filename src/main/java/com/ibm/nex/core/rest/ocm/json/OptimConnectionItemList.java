/*
 * JSON object of the list call, mapped by Gson by field name; the stub fills it with copies of its
 * held connections whose passwords are set to null.
 */
package com.ibm.nex.core.rest.ocm.json;

import com.ibm.nex.database.common.ConnectionInformation;

import java.util.List;

/**
 * The datastore connections that the connection manager lists.
 */
public class OptimConnectionItemList {

    private List<ConnectionInformation> connections;

    public List<ConnectionInformation> getConnections() {
        return connections;
    }

    public void setConnections(List<ConnectionInformation> connections) {
        this.connections = connections;
    }
}
