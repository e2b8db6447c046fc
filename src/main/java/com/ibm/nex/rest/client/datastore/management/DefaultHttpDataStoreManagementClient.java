/*
 * Client for a REST data store management service that adds, lists, fetches and tests data store
 * connections and downloads JDBC driver files. Each operation builds a URL from the base URL
 * returned by getUrl, sends one request through the inherited execute, decodes the JSON body on
 * success and turns other HTTP statuses into HttpClientException codes from
 * DataStoreManagementClientErrors. Every request is released with closeConnection in a finally
 * block, whether the call returns or throws. Cookies obtained by authenticateToOCM are stored both
 * here and in the base class through setCookies. Error bodies for some statuses are decoded by
 * processPayload, which throws an exception built from the server's payload.
 */
package com.ibm.nex.rest.client.datastore.management;

import com.google.gson.JsonParseException;
import com.ibm.nex.core.crypt.AESCipher;
import com.ibm.nex.core.error.Severity;
import com.ibm.nex.core.rest.RestHelper;
import com.ibm.nex.core.rest.client.HttpClientException;
import com.ibm.nex.core.rest.common.json.RestErrorPayload;
import com.ibm.nex.core.rest.httpclient.RestClientBase;
import com.ibm.nex.core.rest.ocm.json.JDBCDriverFileContent;
import com.ibm.nex.core.rest.ocm.json.OptimConnectionItemList;
import com.ibm.nex.database.common.ConnectionInformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.InputStreamEntity;

public class DefaultHttpDataStoreManagementClient extends RestClientBase implements HttpDataStoreManagementClient, DataStoreManagementClientErrors {

	/**
	 * Constants
	 */
    public static final String COPYRIGHT = "\ufffd Copyright Example Company 2013 \ufffd Copyright Acme\ufffd Widgets Ltd. 2017";

    /**
     * Path segment placed before the encoded name, giving <base>/NAME/<name>/ for lookups by name.
     */
    public static final String NAME_PATH = "NAME";

    /**
     * Path segment for testing an Optim Directory connection, giving <base>/TEST/<id>.
     */
    public static final String TEST_PATH = "TEST";

    /**
     * Path segment for driver downloads, giving <base>/DRIVER/<vendor>/<version>.
     */
    public static final String DRIVER = "DRIVER";

    /**
     * Query parameter sent with INCLUDE_PASSWORD_YES by the two single-connection lookups so the
     * response carries the password.
     */
    public static final String INCLUDE_PASSWORD = "includePassword";

    public static final String INCLUDE_PASSWORD_YES = "yes";

    /**
     * Last array passed to setCookies; null until authenticateToOCM or setCookies has run.
     */
    private Cookie[] cookies;


    /**
     * DefaultHttpDataStoreManagementClient Constructor
     *
     * @param prefix
     * @param namespaceURI
     * @param url
     * @param userName
     * @param password
     */
    public DefaultHttpDataStoreManagementClient(String prefix,
            String namespaceURI, String url, String userName, String password) {
        super(prefix, namespaceURI, url, userName, password);
    }

    /**
     * DefaultHttpDataStoreManagementClient Constructor
     *
     * @param url
     * @param userName
     * @param password
     */
    public DefaultHttpDataStoreManagementClient(String url,
            String userName, String password) {
        super(url, userName, password);
    }

    /**
     * Logs in with form-based authentication at the given URL and stores the returned cookies
     * through setCookies. Failures are printed to standard output with their stack trace and not
     * rethrown, so after a failed login the previously stored cookies stay unchanged and the
     * caller gets no signal.
     */
    @Override
    public void authenticateToOCM(String url) {
        try {
            this.setCookies(super.formBasedAuthenticate(url));
        } catch (HttpClientException e) {
            System.out.println("Encountered HttpClientException when authenticating to the Optim Connection Manager : " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("Encountered IOException when authenticating to the Optim Connection Manager : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * DefaultHttpDataStoreManagementClient Constructor
     *
     * @param url
     */
    public DefaultHttpDataStoreManagementClient(String url) {
        super(url);
    }

    /**
     * @return the cookies
     */
    @Override
    public Cookie[] getCookies() {
        return cookies;
    }

    /**
     * @param cookies the cookies to set
     */
    @Override
    public void setCookies(Cookie[] cookies) {
        this.cookies = cookies;
        // The base class receives the same array, so getCookies here and the base class see the
        // same cookies.
        super.setCookies(cookies);
    }

    /**
     * Posts each connection as its own request in list order; an empty list sends nothing. 201
     * (created) and 409 (already exists) let the loop continue, while any other status throws and
     * stops the loop, leaving earlier connections already added on the server. Passwords are
     * encrypted in place on the caller's ConnectionInformation objects, so the list holds the
     * encrypted values after the call.
     */
    @Override
    public void addDatastoreConnections(List<ConnectionInformation> datastoreConnections) throws HttpClientException {

        // Base URL of the data store management service
        String url = this.getUrl();

        // Loop through the list of connections
        for(ConnectionInformation connectionInformation : datastoreConnections) {

            // Encrypt the password if it is set
        	String password = connectionInformation.getPassword();
			
            // Null or empty passwords are sent as they are; only a non-empty password goes through
            // encryptPassword.
            if (password != null && !password.isEmpty()) {
                connectionInformation.setPassword(encryptPassword(password));
            }

            HttpPost method = new HttpPost(url);
            CloseableHttpResponse response = null;

            try {
            	// The connection is serialised to JSON in memory first, then the bytes are wrapped
            	// as the request entity.
            	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                this.toJson(connectionInformation, outputStream);
                method.setEntity(new InputStreamEntity(new ByteArrayInputStream(outputStream.toByteArray())));
                response = execute(method);
                int status = response.getStatusLine().getStatusCode();
               
                switch (status) {
                    case HttpStatus.SC_CREATED:
                    {
                        break;
                    }
                    case HttpStatus.SC_CONFLICT:
                    {
                    	// A conflict means the datastore already exists; continue with the remaining ones.
                    	break;
                    }
                    // Statuses 401, 403 and 500 map to fixed codes; anything else, such as 200 or
                    // 404, becomes UNKNOWN_ERROR and ends the loop.
                    case HttpStatus.SC_UNAUTHORIZED:
                    {
                        throw new HttpClientException("IOQCO", UNAUTHORIZED_ERROR);
                    }
                    case HttpStatus.SC_FORBIDDEN:
                    {
                        throw new HttpClientException("IOQCO", FORBIDDEN_ACCESS_ERROR);
                    }
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    {
                        throw new HttpClientException("IOQCO", REST_RESOURCE_ERROR);
                    }
                    default:
                    {
                        throw new HttpClientException("IOQCO", UNKNOWN_ERROR);
                    }
                }

                outputStream.close();
            } catch (IOException e) {
                // Serialisation or network I/O failures are wrapped with IO_ERROR; the finally
                // block still closes this iteration's request.
                throw new HttpClientException("IOQCO", IO_ERROR, e);
            } finally {
               closeConnection(method, response);
            }
        }
    }

    /**
     * Encrypts the password before it is sent to the REST service.
     * A password that cannot be encrypted is returned unchanged.
     */
	private String encryptPassword(String password) {

		AESCipher cipher = new AESCipher();

		// If encryption fails, a decryption attempt only decides which message is logged: success
		// means the value may already be encrypted, failure logs an error. In both cases the
		// argument is returned unchanged.
		try {
			password = cipher.encrypt(password);
		} catch (Throwable e) {
			// Determine whether or not the password was already encrypted
			try {
				cipher.decrypt(password);
				info("The provided password appears to already be encrypted.");
			
			} catch (Throwable e1) {
				error("The provided password can neither be decrypted nor encrypted.");
			}
		}

		// Holds the encrypted value when encryption succeeded, otherwise the original argument.
		return password;
	}
	
    /**
     * GETs the base URL and decodes a 200 body into an OptimConnectionItemList. For 400, 404 and
     * 500 the body goes to processPayload, which throws from the server's error payload; 401, 403
     * and any other status throw fixed codes.
     */
    @Override
    public OptimConnectionItemList getDataStoreConnections() throws HttpClientException {

        // Base URL of the data store management service
        String url = this.getUrl();
        HttpGet method = new HttpGet(url);
        CloseableHttpResponse response = null;

        try {
            response = execute(method);

            int status = response.getStatusLine().getStatusCode();

            switch (status) {
                case HttpStatus.SC_OK:
                {
                	InputStream responseStream = response.getEntity().getContent();
                    OptimConnectionItemList connList = fromJson(responseStream, OptimConnectionItemList.class);
                    // Closed before returning; closeConnection in the finally block still releases
                    // the request.
                    responseStream.close();
                    return connList;
                }
                case HttpStatus.SC_BAD_REQUEST:
                case HttpStatus.SC_NOT_FOUND:
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                {
                	// The error payload of the response determines the exception thrown.
                	processPayload(response.getEntity().getContent());
                	break;
                }
                case HttpStatus.SC_UNAUTHORIZED:
                {
                    throw new HttpClientException("IOQCO", UNAUTHORIZED_ERROR);
                }
                case HttpStatus.SC_FORBIDDEN:
                {
                    throw new HttpClientException("IOQCO", FORBIDDEN_ACCESS_ERROR);
                }
                default:
                {
                    throw new HttpClientException("IOQCO", UNKNOWN_ERROR);
                }
            }
            // Reached only when processPayload returns without throwing, and then reported as
            // FORBIDDEN_ACCESS_ERROR.
            throw new HttpClientException("IOQCO", FORBIDDEN_ACCESS_ERROR);
        } catch (IOException e) {
               // I/O failures while executing, reading the body or closing it inside
               // processPayload all become IO_ERROR.
               throw new HttpClientException("IOQCO", IO_ERROR, e);
        } finally {
           closeConnection(method, response);
        }
    }

    /*
     * Reads the REST error payload from the response and throws the
     * matching HttpClientException. The stream is always closed.
     */
	private void processPayload(InputStream inputStream) throws IOException, HttpClientException {

		// A body that fails to parse as JSON raises JsonParseException, which becomes
		// SERVER_PAGE_NOT_FOUND. When parsing yields null nothing is thrown here and control
		// returns to the caller.
		try {
			RestErrorPayload errorPayload = RestHelper.fromJson(
					inputStream, RestErrorPayload.class);
			
    		// A REST resource error keeps the server's message, other codes are reported by code
			if (errorPayload != null) { 
				if (errorPayload.getCode() == REST_RESOURCE_ERROR) {
					throw new HttpClientException(Severity.ERROR, errorPayload.getMessage());
				} else {
					// For example a payload with code 1047 becomes an exception carrying
					// OPTIM_DATASTORES_NOT_FOUND_ERROR, without the server's message.
					throw new HttpClientException("IOQCO", errorPayload.getCode());
				}
			}
		} catch (JsonParseException e) {
			// The response was not a JSON error payload
			throw new HttpClientException("IOQCO", SERVER_PAGE_NOT_FOUND);
		} finally {
			// Closing here means callers must not read the stream after passing it in.
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

    /**
     * For id abc the request goes to <base>/abc/?includePassword=yes; the id is inserted without
     * URL encoding. A 200 body is decoded into a ConnectionInformation that replaces the empty one
     * created above. 401, 403, 500 and any other status throw fixed codes, so only the decoded
     * object is ever returned.
     */
    @Override
    public ConnectionInformation getDataStoreConnectionById(String dataStoreId) throws HttpClientException {

        // Base URL of the data store management service
        String url = this.getUrl();

        // Format the URL to include the Datastore Id and to indicate that the password
        // is to be included in the response.
        url = String.format("%s/%s/?%s=%s", url, dataStoreId,
                INCLUDE_PASSWORD, INCLUDE_PASSWORD_YES);

        // Create the ConnectionInformation
        ConnectionInformation connInfo = new ConnectionInformation();

        HttpGet method = new HttpGet(url);
        CloseableHttpResponse response = null;

        try {

            response = execute(method);

            int status = response.getStatusLine().getStatusCode();

            switch (status) {
                case HttpStatus.SC_OK:
                {
                	InputStream responseStream = response.getEntity().getContent();
                    // The stream is closed here before the break; the request itself is released
                    // by the finally block.
                    connInfo = RestHelper.fromJson(responseStream, ConnectionInformation.class);
				    responseStream.close();
                    break;
                }
                case HttpStatus.SC_UNAUTHORIZED:
                {
                    throw new HttpClientException("IOQCO", UNAUTHORIZED_ERROR);
                }
                case HttpStatus.SC_FORBIDDEN:
                {
                    throw new HttpClientException("IOQCO", FORBIDDEN_ACCESS_ERROR);
                }
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                {
                    throw new HttpClientException("IOQCO", REST_RESOURCE_ERROR);
                }
                default:
                {
                    throw new HttpClientException("IOQCO", UNKNOWN_ERROR);
                }
            }
        } catch (IOException e) {
               throw new HttpClientException("IOQCO", IO_ERROR, e);
        } finally {
           closeConnection(method, response);
        }

        // Reached only after a 200 response, since every other status throws inside the try.
        return connInfo;
    }

    /**
     * The name is URL-encoded as UTF-8 and each + produced for a space becomes %20, so "My Store"
     * is sent as <base>/NAME/My%20Store/?includePassword=yes, while a literal + in the name is
     * already encoded as %2B and left alone. Statuses map to the same codes as in
     * getDataStoreConnectionById.
     */
    @Override
    public ConnectionInformation getDataStoreConnectionByName(String dataStoreName) throws HttpClientException {

        // Base URL of the data store management service
        String url = this.getUrl();

        // Format the URL to include the Datastore Name and to indicate that the password
        // is to be included in the response.
        url = String.format("%s/%s/%s/?%s=%s", url, NAME_PATH, URLEncoder.encode(dataStoreName, StandardCharsets.UTF_8).replace("+", "%20"),
                INCLUDE_PASSWORD, INCLUDE_PASSWORD_YES);

        HttpGet method = new HttpGet(url);
        CloseableHttpResponse response = null;

        try {

            response = execute(method);

            int status = response.getStatusLine().getStatusCode();

            switch (status) {
                case HttpStatus.SC_OK:
                {
                	InputStream responseStream = response.getEntity().getContent();
                    ConnectionInformation connInfo = RestHelper.fromJson(responseStream, ConnectionInformation.class);
				    responseStream.close();
				    return connInfo;
                }
                case HttpStatus.SC_UNAUTHORIZED:
                {
                    throw new HttpClientException("IOQCO", UNAUTHORIZED_ERROR);
                }
                case HttpStatus.SC_FORBIDDEN:
                {
                    throw new HttpClientException("IOQCO", FORBIDDEN_ACCESS_ERROR);
                }
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                {
                    throw new HttpClientException("IOQCO", REST_RESOURCE_ERROR);
                }
                default:
                {
                    throw new HttpClientException("IOQCO", UNKNOWN_ERROR);
                }
            }
        } catch (IOException e) {
               throw new HttpClientException("IOQCO", IO_ERROR, e);
        } finally {
           closeConnection(method, response);
        }
    }

    /**
     * Vendor and version go into the path unencoded apart from spaces, and a 200 body is decoded
     * into JDBCDriverFileContent. Other statuses throw the same fixed codes as the lookups.
     */
    @Override
    public JDBCDriverFileContent downloadDriverFiles(String vendor, String version) throws HttpClientException {

        // Base URL of the data store management service
        String url = this.getUrl();

        // Format the URL to include the configured vendor and version.
        url = String.format("%s/%s/%s/%s", url, DRIVER, vendor, version);
        // Swaps every space in the whole URL, base included, for %20, so vendor "a b" and version
        // 1 give <base>/DRIVER/a%20b/1; other reserved characters pass through unchanged.
        url = url.replaceAll(" ", "%20");

        HttpGet method = new HttpGet(url);
        CloseableHttpResponse response = null;

        try {
            response = execute(method);

            int status = response.getStatusLine().getStatusCode();

            switch (status) {
                case HttpStatus.SC_OK:
                {
                	InputStream responseStream = response.getEntity().getContent();
                    JDBCDriverFileContent driverFileContent = RestHelper.fromJson(responseStream, JDBCDriverFileContent.class);
                    responseStream.close();
                    return driverFileContent;
                }
                case HttpStatus.SC_UNAUTHORIZED:
                {
                    throw new HttpClientException("IOQCO", UNAUTHORIZED_ERROR);
                }
                case HttpStatus.SC_FORBIDDEN:
                {
                    throw new HttpClientException("IOQCO", FORBIDDEN_ACCESS_ERROR);
                }
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                {
                    throw new HttpClientException("IOQCO", REST_RESOURCE_ERROR);
                }
                default:
                {
                    throw new HttpClientException("IOQCO", UNKNOWN_ERROR);
                }
            }
        } catch (IOException e) {
               throw new HttpClientException("IOQCO", IO_ERROR, e);
        } finally {
           closeConnection(method, response);
        }
    }

    /**
     * POSTs with no body to <base>/TEST/<optimDirId>. 200 returns true and 417 (expectation
     * failed) returns false, meaning the test ran but did not connect; 400, 404 and 500 are
     * decoded by processPayload, and 401, 403 and other statuses throw fixed codes.
     */
    @Override
    public boolean testConnectionToOptimDirectory(String optimDirId) throws HttpClientException {

        // Base URL of the data store management service
        String url = this.getUrl();

        // Format the URL to include the test path and the Optim Directory id.
        url = String.format("%s/%s/%s", url, TEST_PATH, optimDirId);

        HttpPost method = new HttpPost(url);
        CloseableHttpResponse response = null;

        try {
            response = execute(method);

            int status = response.getStatusLine().getStatusCode();

            switch (status) {
                case HttpStatus.SC_OK:
                {
                    return true;
                }
                case HttpStatus.SC_EXPECTATION_FAILED:
                {
                    return false;
                }
                case HttpStatus.SC_UNAUTHORIZED:
                {
                    throw new HttpClientException("IOQCO", UNAUTHORIZED_ERROR);
                }
                case HttpStatus.SC_FORBIDDEN:
                {
                    throw new HttpClientException("IOQCO", FORBIDDEN_ACCESS_ERROR);
                }
                case HttpStatus.SC_BAD_REQUEST:
                case HttpStatus.SC_NOT_FOUND:
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                {
                	// The error payload of the response determines the exception thrown.
                	processPayload(response.getEntity().getContent());
                	break;
                }
                default:
                {
                    throw new HttpClientException("IOQCO", UNKNOWN_ERROR);
                }
            }
            // As in getDataStoreConnections, reached only when processPayload returns without
            // throwing.
            throw new HttpClientException("IOQCO", FORBIDDEN_ACCESS_ERROR);
        } catch (IOException e) {
            throw new HttpClientException("IOQCO", IO_ERROR, e);
        } finally {
           closeConnection(method, response);
        }
    }
}
