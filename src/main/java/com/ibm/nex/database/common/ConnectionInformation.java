/*
 * Bean that Gson maps to and from JSON by field name, sent when a connection is added and returned
 * by the list and lookup calls.
 */
package com.ibm.nex.database.common;

/**
 * One datastore connection: its id, name, JDBC URL, user and password.
 */
public class ConnectionInformation {

    /**
     * Null on connections built for adding; the stub then gives them the next number, 1, 2 and so
     * on.
     */
    private String id;

    private String name;

    private String url;

    private String user;

    /**
     * Null in the stub's listings; on lookups the tests expect AESCipher text here, or empty for
     * an empty password.
     */
    private String password;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
