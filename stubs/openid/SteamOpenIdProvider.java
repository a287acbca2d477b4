/*
 * Stand-in for Steam's OpenID provider (a sign-in server, not rebuilt). install() makes this JVM
 * answer https requests itself: the provider URL gets an OpenID 2.0 XRDS document whose URI is the
 * provider's login endpoint, any other URL 404. Nothing leaves the machine.
 */
package openid;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

public final class SteamOpenIdProvider {
    public static final String PROVIDER = "https://steamcommunity.com/openid/";
    /** The login endpoint the document names; set the property to "" for a document that names none. */
    public static final String LOGIN_ENDPOINT_PROPERTY = "steam.openid.login";
    public static final String LOGIN_ENDPOINT = "https://steamcommunity.com/openid/login";

    /** A JVM takes one handler factory, so the first install stays. */
    public static synchronized void install() {
        try {
            // Other protocols get null and so keep the JDK's default handlers. Once this factory
            // is set, every https URL opened in this JVM gets a Connection.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    return new Connection(url);
                }
            } : null);
        } catch (Error alreadyInstalled) {
            // installed before in this JVM
        }
    }

    static String document() {
        String endpoint = System.getProperty(LOGIN_ENDPOINT_PROPERTY, LOGIN_ENDPOINT);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<xrds:XRDS xmlns:xrds=\"xri://$xrds\" xmlns=\"xri://$xrd*($v*2.0)\">\n"
                + "<XRD><Service priority=\"0\">\n"
                + "<Type>http://specs.openid.net/auth/2.0/server</Type>\n"
                + (endpoint.isEmpty() ? "" : "<URI>" + endpoint + "</URI>\n")
                + "</Service></XRD>\n"
                + "</xrds:XRDS>\n";
    }

    private static final class Connection extends HttpsURLConnection {
        Connection(URL url) {
            super(url);
        }

        private boolean isProvider() {
            return PROVIDER.equals(url.toString());
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public int getResponseCode() {
            // Nothing is sent: the status and body come from the URL alone, and the body is served
            // even if connect was never called.
            return isProvider() ? HTTP_OK : HTTP_NOT_FOUND;
        }

        @Override
        public InputStream getInputStream() throws FileNotFoundException {
            if (!isProvider()) {
                throw new FileNotFoundException(url.toString());
            }
            return new ByteArrayInputStream(document().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getCipherSuite() {
            // No TLS session exists, so these give null where a real connection reports the
            // session's suite and certificates.
            return null;
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() {
            return null;
        }
    }
}
