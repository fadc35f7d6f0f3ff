package testsupport;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner for tests whose code sends requests through Apache HttpClient (DefaultHttpClient):
 * android-all holds a few legacy org.apache.http classes (SSLSocketFactory…) that clash with httpclient
 * 4.5's (IncompatibleClassChangeError); here the sandbox leaves the whole package to the test class path,
 * where httpclient comes before android-all (pom.xml), so that every org.apache.http class is httpclient 4.5's.
 */
public class HttpClientTestRunner extends RobolectricTestRunner {

    public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // also named as a class: sandboxes are shared by equal configurations, and the package
                // list does not count in that comparison
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .build();
    }
}
