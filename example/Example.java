/*
 * Walks one client through the service in order: sign in, add two connections, list them, fetch
 * one by name and then by id, download a driver's files and test both connections, printing each
 * result. args[0] is the manager's base URL, from which the datastores and login URLs are built.
 */
import com.ibm.nex.core.rest.ocm.json.JDBCDriverFileContent;
import com.ibm.nex.database.common.ConnectionInformation;
import com.ibm.nex.rest.client.datastore.management.DefaultHttpDataStoreManagementClient;

import java.util.Arrays;

/**
 * Runs each job of the client against a connection manager at args[0], as user args[1] with password args[2].
 */
public class Example {

    public static void main(String[] args) throws Exception {
        DefaultHttpDataStoreManagementClient client = new DefaultHttpDataStoreManagementClient(args[0] + "/datastores", args[1], args[2]);
        // Must run before the other calls, whose requests carry the session cookies this sign-in
        // leaves in the client.
        client.authenticateToOCM(args[0] + "/login");
        System.out.println("Signed in, cookies: " + Arrays.toString(client.getCookies()));

        // The connections are built without ids, so the id used further down comes from the
        // by-name lookup.
        client.addDatastoreConnections(Arrays.asList(
                connection("sales", "jdbc:h2:mem:sales", "sa", "s3cret"),
                connection("archive", "jdbc:postgresql://localhost/archive", "archiver", "")));
        for (ConnectionInformation item : client.getDataStoreConnections().getConnections()) {
            System.out.println("Listed: " + item.getId() + " " + item.getName() + " " + item.getUrl());
        }

        ConnectionInformation sales = client.getDataStoreConnectionByName("sales");
        System.out.println("By name: " + sales.getName() + ", id " + sales.getId() + ", password " + sales.getPassword());
        System.out.println("By id: " + client.getDataStoreConnectionById(sales.getId()).getUrl());

        // Each entry of the returned map is one file name with its bytes for that vendor and
        // version.
        JDBCDriverFileContent driver = client.downloadDriverFiles("H2 Database", "2.2.224");
        driver.getFiles().forEach((name, bytes) -> System.out.println("Driver file: " + name + ", " + bytes.length + " bytes"));

        System.out.println("Test of sales: " + client.testConnectionToOptimDirectory(sales.getId()));
        System.out.println("Test of archive: " + client.testConnectionToOptimDirectory(client.getDataStoreConnectionByName("archive").getId()));
    }

    private static ConnectionInformation connection(String name, String url, String user, String password) {
        ConnectionInformation connection = new ConnectionInformation();
        connection.setName(name);
        connection.setUrl(url);
        connection.setUser(user);
        connection.setPassword(password);
        return connection;
    }
}
