/*
 * Configures an AsyncHttpClient's SSL middleware with a TLS context built from the platform's
 * default trust managers, plus a hostname verifier tied to one URL.
 */
package app.net.ssl;

import com.koushikdutta.async.http.AsyncHttpClient;

import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslTrust {

    public static void trustAll(AsyncHttpClient http,final URL url){
        SSLContext sslContext = null;
        TrustManager[] trustManagers=null;
        try {
            // Install the platform's default trust managers
            sslContext = SSLContext.getInstance("TLS");

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default certificate store.
            trustManagerFactory.init((KeyStore) null);
            trustManagers = trustManagerFactory.getTrustManagers();

            sslContext.init(null, trustManagers, null);
        } catch (NoSuchAlgorithmException e) {
            // On any of these three exceptions the trace is printed and execution continues, so a
            // null context or trust manager array may reach the middleware below.
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }


        http.getSSLSocketMiddleware().setSSLContext(sslContext);
        http.getSSLSocketMiddleware().setTrustManagers(trustManagers);
        http.getSSLSocketMiddleware().setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                // A hostname passes only if the URL's host contains it as a substring and the
                // default verifier accepts the session. For example, host api.example.com admits s
                // = example.com at the substring check.
                if(url.getHost().contains(s)){
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
                return false;
            }
        });
    }

}
