/*
 * Serves a login form that hands out a random OCMSESSION cookie, and a datastores handler that
 * answers 401 without a known session cookie, then picks add, list, lookup, driver download or
 * test by method and path segment count. Errors go out as RestErrorPayload JSON, and all state
 * lives in the instance that start creates.
 */
package ocm;

import static com.ibm.nex.rest.client.datastore.management.DefaultHttpDataStoreManagementClient.*;

import com.ibm.nex.core.crypt.AESCipher;
import com.ibm.nex.core.rest.RestHelper;
import com.ibm.nex.core.rest.common.json.RestErrorPayload;
import com.ibm.nex.core.rest.ocm.json.JDBCDriverFileContent;
import com.ibm.nex.core.rest.ocm.json.OptimConnectionItemList;
import com.ibm.nex.database.common.ConnectionInformation;
import com.ibm.nex.rest.client.datastore.management.DataStoreManagementClientErrors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * A stand-in of the connection manager's (OCM) datastore connection REST service, for this client.
 * It holds the connections in memory and serves /login and /datastores on localhost.
 */
public class ConnectionManagerStub implements DataStoreManagementClientErrors {

    private static final String SESSION = "OCMSESSION=";

    private final String userName;

    private final String password;

    private final File drivers;

    private final Set<String> sessions = new HashSet<>();

    private final Map<String, ConnectionInformation> connections = new LinkedHashMap<>();

    private int lastId;

    private ConnectionManagerStub(String userName, String password, File drivers) {
        this.userName = userName;
        this.password = password;
        this.drivers = drivers;
    }

    /**
     * Starts the stand-in on the port (0: a free one) of localhost.
     */
    public static HttpServer start(int port, String userName, String password, File drivers) throws IOException {
        ConnectionManagerStub stub = new ConnectionManagerStub(userName, password, drivers);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/login", stub::login);
        server.createContext("/datastores", stub::datastores);
        server.start();
        return server;
    }

    /**
     * Arguments: port, user name, password, drivers folder.
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("Connection manager stand-in at http://localhost:" + server.getAddress().getPort());
    }

    private void login(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<?> fields = URLEncodedUtils.parse(form, StandardCharsets.UTF_8);
        if ("POST".equals(exchange.getRequestMethod()) && fields.contains(new BasicNameValuePair("j_username", userName))
                && fields.contains(new BasicNameValuePair("j_password", password))) {
            String session = SESSION + UUID.randomUUID();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/");
            send(exchange, 200, null);
        } else {
            send(exchange, 401, null);
        }
    }

    private void datastores(HttpExchange exchange) throws IOException {
        try {
            if (!signedIn(exchange)) {
                send(exchange, 401, null);
                return;
            }
            String[] path = exchange.getRequestURI().getPath().split("/");
            boolean post = "POST".equals(exchange.getRequestMethod());
            boolean withPassword = URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)
                    .contains(new BasicNameValuePair(INCLUDE_PASSWORD, INCLUDE_PASSWORD_YES));
            if (path.length == 2 && post) {
                add(exchange, RestHelper.fromJson(exchange.getRequestBody(), ConnectionInformation.class));
            } else if (path.length == 2) {
                list(exchange);
            } else if (path.length == 3 && !post) {
                found(exchange, connections.get(path[2]), withPassword);
            } else if (path.length == 4 && NAME_PATH.equals(path[2]) && !post) {
                found(exchange, byName(path[3]), withPassword);
            } else if (path.length == 5 && DRIVER.equals(path[2]) && !post) {
                driverFiles(exchange, new File(new File(drivers, path[3]), path[4]));
            } else if (path.length == 4 && TEST_PATH.equals(path[2]) && post) {
                test(exchange, connections.get(path[3]));
            } else {
                send(exchange, 404, null);
            }
        } catch (Exception e) {
            send(exchange, 500, payload(REST_RESOURCE_ERROR, e.getMessage()));
        }
    }

    private boolean signedIn(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : header.split(";")) {
                if (sessions.contains(cookie.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void add(HttpExchange exchange, ConnectionInformation connection) throws IOException {
        if (byName(connection.getName()) != null) {
            send(exchange, 409, null);
            return;
        }
        if (connection.getId() == null) {
            connection.setId(String.valueOf(++lastId));
        }
        connections.put(connection.getId(), connection);
        send(exchange, 201, null);
    }

    private void list(HttpExchange exchange) throws IOException {
        if (connections.isEmpty()) {
            send(exchange, 404, payload(OPTIM_DATASTORES_NOT_FOUND_ERROR, "No datastore connections are held"));
            return;
        }
        List<ConnectionInformation> items = new ArrayList<>();
        for (ConnectionInformation connection : connections.values()) {
            items.add(copy(connection, false));
        }
        OptimConnectionItemList list = new OptimConnectionItemList();
        list.setConnections(items);
        send(exchange, 200, list);
    }

    private void driverFiles(HttpExchange exchange, File folder) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            send(exchange, 404, null);
            return;
        }
        Map<String, byte[]> content = new TreeMap<>();
        for (File file : files) {
            content.put(file.getName(), Files.readAllBytes(file.toPath()));
        }
        JDBCDriverFileContent driverFileContent = new JDBCDriverFileContent();
        driverFileContent.setFiles(content);
        send(exchange, 200, driverFileContent);
    }

    private void test(HttpExchange exchange, ConnectionInformation connection) throws Exception {
        if (connection == null) {
            send(exchange, 404, payload(OPTIM_DIR_NOT_FOUND_ERROR, "No such directory"));
            return;
        }
        String secret = connection.getPassword();
        if (secret != null && !secret.isEmpty()) {
            secret = new AESCipher().decrypt(secret);
        }
        try {
            DriverManager.getConnection(connection.getUrl(), connection.getUser(), secret).close();
            send(exchange, 200, null);
        } catch (SQLException e) {
            send(exchange, 417, null);
        }
    }

    private ConnectionInformation byName(String name) {
        for (ConnectionInformation connection : connections.values()) {
            if (connection.getName().equals(name)) {
                return connection;
            }
        }
        return null;
    }

    private static void found(HttpExchange exchange, ConnectionInformation connection, boolean withPassword) throws IOException {
        send(exchange, connection == null ? 404 : 200, connection == null ? null : copy(connection, withPassword));
    }

    private static ConnectionInformation copy(ConnectionInformation connection, boolean withPassword) {
        ConnectionInformation copy = new ConnectionInformation();
        copy.setId(connection.getId());
        copy.setName(connection.getName());
        copy.setUrl(connection.getUrl());
        copy.setUser(connection.getUser());
        copy.setPassword(withPassword ? connection.getPassword() : null);
        return copy;
    }

    private static RestErrorPayload payload(int code, String message) {
        RestErrorPayload payload = new RestErrorPayload();
        payload.setCode(code);
        payload.setMessage(message);
        return payload;
    }

    /**
     * Sends the status and the body, if any, as JSON.
     */
    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            RestHelper.toJson(body, bytes);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
        }
        exchange.close();
    }
}
