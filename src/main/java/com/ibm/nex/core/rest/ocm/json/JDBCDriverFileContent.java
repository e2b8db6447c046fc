package com.ibm.nex.core.rest.ocm.json;

import java.util.Map;

/**
 * The JDBC driver files of one vendor and version: each file's name to its bytes.
 */
public class JDBCDriverFileContent {

    private Map<String, byte[]> files;

    public Map<String, byte[]> getFiles() {
        return files;
    }

    public void setFiles(Map<String, byte[]> files) {
        this.files = files;
    }
}
