package com.ibm.nex.core.rest.httpclient;

import com.ibm.nex.core.error.Severity;
import com.ibm.nex.core.rest.RestHelper;
import com.ibm.nex.core.rest.client.HttpClientException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Logger;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

/**
 * Base of the REST clients: one HTTP client whose cookie store every request carries.
 */
public class RestClientBase {

    private static final Logger LOGGER = Logger.getLogger(RestClientBase.class.getName());

    private final BasicCookieStore cookieStore = new BasicCookieStore();

    private final CloseableHttpClient httpClient = HttpClients.custom().setDefaultCookieStore(cookieStore).build();

    private final String url;

    private final String userName;

    private final String password;

    /**
     * The prefix and namespace URI name an XML namespace, which this JSON client does not use.
     */
    public RestClientBase(String prefix, String namespaceURI, String url, String userName, String password) {
        this(url, userName, password);
    }

    public RestClientBase(String url, String userName, String password) {
        this.url = url;
        this.userName = userName;
        this.password = password;
    }

    public RestClientBase(String url) {
        this(url, null, null);
    }

    public String getUrl() {
        return url;
    }

    public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
        return httpClient.execute(request);
    }

    /**
     * Puts the cookies in the store, so that every later request carries them.
     */
    public void setCookies(Cookie[] cookies) {
        for (Cookie cookie : cookies) {
            cookieStore.addCookie(cookie);
        }
    }

    /**
     * Posts the user name and password as a login form to the url.
     *
     * @return the cookies that the service set
     * @throws HttpClientException when the service refuses the login
     */
    public Cookie[] formBasedAuthenticate(String url) throws HttpClientException, IOException {
        HttpPost method = new HttpPost(url);
        method.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("j_username", userName),
                new BasicNameValuePair("j_password", password)), StandardCharsets.UTF_8));
        CloseableHttpResponse response = null;
        try {
            response = execute(method);
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 400) {
                throw new HttpClientException(Severity.ERROR, "Authentication at " + url + " failed with status " + status);
            }
            return cookieStore.getCookies().toArray(new Cookie[0]);
        } finally {
            closeConnection(method, response);
        }
    }

    public void toJson(Object object, OutputStream outputStream) throws IOException {
        RestHelper.toJson(object, outputStream);
    }

    public <T> T fromJson(InputStream inputStream, Class<T> type) {
        return RestHelper.fromJson(inputStream, type);
    }

    /**
     * Closes the response and releases the request.
     */
    public void closeConnection(HttpRequestBase method, CloseableHttpResponse response) {
        try {
            if (response != null) {
                response.close();
            }
        } catch (IOException e) {
            error("Could not close the response: " + e.getMessage());
        } finally {
            method.releaseConnection();
        }
    }

    public void info(String message) {
        LOGGER.info(message);
    }

    public void error(String message) {
        LOGGER.severe(message);
    }
}
