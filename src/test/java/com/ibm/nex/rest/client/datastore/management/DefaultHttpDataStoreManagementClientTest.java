/*
 * Starts a ConnectionManagerStub HTTP server on a free localhost port for each test, with its own
 * empty connections and a temporary drivers folder, plus a client signed in there as admin. Each
 * test drives the client and checks either the returned values or the exact message of the
 * HttpClientException thrown. Because start builds a new stub every time, ids count up from 1 in
 * each test and nothing carries over between tests.
 */
package com.ibm.nex.rest.client.datastore.management;

import static org.junit.Assert.*;

import com.ibm.nex.core.crypt.AESCipher;
import com.ibm.nex.core.rest.client.HttpClientException;
import com.ibm.nex.database.common.ConnectionInformation;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ocm.ConnectionManagerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class DefaultHttpDataStoreManagementClientTest implements DataStoreManagementClientErrors {

    @Rule
    public TemporaryFolder drivers = new TemporaryFolder();

    private HttpServer server;

    private String base;

    private DefaultHttpDataStoreManagementClient client;

    @Before
    public void start() throws Exception {
        server = ConnectionManagerStub.start(0, "admin", "secret", drivers.getRoot());
        base = "http://localhost:" + server.getAddress().getPort();
        client = client("/datastores", "secret");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * authenticateToOCM declares no checked exception, so a refused login does not fail here; the
     * failure shows on the next call, as signInKeepsSessionCookies expects.
     */
    private DefaultHttpDataStoreManagementClient client(String path, String password) {
        DefaultHttpDataStoreManagementClient signedIn = new DefaultHttpDataStoreManagementClient(base + path, "admin", password);
        signedIn.authenticateToOCM(base + "/login");
        return signedIn;
    }

    /**
     * On a fresh stub these get ids 1 and 2, so id 99 is never held.
     */
    private void addTwo() throws HttpClientException {
        client.addDatastoreConnections(Arrays.asList(connection("sales", "jdbc:h2:mem:sales", "s3cret"),
                connection("archive", "jdbc:none:archive", "")));
    }

    private static ConnectionInformation connection(String name, String url, String password) {
        ConnectionInformation connection = new ConnectionInformation();
        connection.setName(name);
        connection.setUrl(url);
        connection.setUser("sa");
        connection.setPassword(password);
        return connection;
    }

    /**
     * The message must be exactly IOQCO followed by the code, e.g. code 1040 gives IOQCO1040.
     */
    private static void assertError(int code, ThrowingRunnable call) {
        assertEquals("IOQCO" + code, assertThrows(HttpClientException.class, call).getMessage());
    }

    @Test
    public void signInKeepsSessionCookies() throws Exception {
        // Without a session cookie the stub answers 401 to every datastores request.
        assertError(UNAUTHORIZED_ERROR, () -> new DefaultHttpDataStoreManagementClient(base + "/datastores").getDataStoreConnections());
        assertError(UNAUTHORIZED_ERROR, () -> client("/datastores", "wrong").getDataStoreConnections());
        DefaultHttpDataStoreManagementClient other = new DefaultHttpDataStoreManagementClient(base + "/datastores");
        other.setCookies(client.getCookies());
        // The borrowed cookies pass the sign-in check, so the empty stub's not-found code comes
        // back instead of the unauthorized one.
        assertError(OPTIM_DATASTORES_NOT_FOUND_ERROR, other::getDataStoreConnections);
    }

    @Test
    public void addEncryptsPasswordsAndPassesOverHeldNames() throws Exception {
        addTwo();
        // The stub answers 409 to a held name; the test expects no exception and the first URL
        // kept.
        client.addDatastoreConnections(Arrays.asList(connection("sales", "jdbc:h2:mem:other", "x")));
        ConnectionInformation sales = client.getDataStoreConnectionByName("sales");
        assertEquals("jdbc:h2:mem:sales", sales.getUrl());
        // The stored password differs from the one given yet decrypts to it, while the empty
        // password comes back empty, so only non-empty passwords are expected to be encrypted.
        assertNotEquals("s3cret", sales.getPassword());
        assertEquals("s3cret", new AESCipher().decrypt(sales.getPassword()));
        assertEquals("", client.getDataStoreConnectionByName("archive").getPassword());
    }

    @Test
    public void listsConnections() throws Exception {
        assertError(OPTIM_DATASTORES_NOT_FOUND_ERROR, client::getDataStoreConnections);
        addTwo();
        List<ConnectionInformation> listed = client.getDataStoreConnections().getConnections();
        assertEquals(Arrays.asList("sales", "archive"), Arrays.asList(listed.get(0).getName(), listed.get(1).getName()));
        assertEquals(2, listed.size());
    }

    @Test
    public void getsConnectionByIdAndName() throws Exception {
        addTwo();
        ConnectionInformation sales = client.getDataStoreConnectionById(client.getDataStoreConnectionByName("sales").getId());
        assertEquals("sales", sales.getName());
        assertEquals("s3cret", new AESCipher().decrypt(sales.getPassword()));
        // The stub's 404 here carries no error body, and the test expects UNKNOWN_ERROR for it.
        assertError(UNKNOWN_ERROR, () -> client.getDataStoreConnectionById("99"));
        client.addDatastoreConnections(Arrays.asList(connection("old sales", "jdbc:h2:mem:old", "")));
        // A name with a space still resolves, since the stub matches the decoded path segment.
        assertEquals("jdbc:h2:mem:old", client.getDataStoreConnectionByName("old sales").getUrl());
    }

    @Test
    public void downloadsDriverFiles() throws Exception {
        // Creates the vendor and version folders under the drivers root, the layout the stub
        // reads.
        File folder = drivers.newFolder("H2 Database", "2.2");
        byte[] jar = {0, 1, -1, 80};
        Files.write(new File(folder, "h2.jar").toPath(), jar);
        Map<String, byte[]> files = client.downloadDriverFiles("H2 Database", "2.2").getFiles();
        assertEquals(1, files.size());
        assertArrayEquals(jar, files.get("h2.jar"));
    }

    @Test
    public void testsConnectionToDirectory() throws Exception {
        addTwo();
        assertTrue(client.testConnectionToOptimDirectory(client.getDataStoreConnectionByName("sales").getId()));
        // The archive URL cannot be opened, so the stub answers 417 and the result is false rather
        // than an exception.
        assertFalse(client.testConnectionToOptimDirectory(client.getDataStoreConnectionByName("archive").getId()));
        assertError(OPTIM_DIR_NOT_FOUND_ERROR, () -> client.testConnectionToOptimDirectory("99"));
    }

    @Test
    public void pageOutsideServiceIsNotFound() {
        // The stub's server has no context for /other and answers 404 there, while sign-in at
        // /login still works.
        assertError(SERVER_PAGE_NOT_FOUND, () -> client("/other", "secret").getDataStoreConnections());
    }
}
