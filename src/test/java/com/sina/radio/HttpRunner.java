/*
 * Adjusts Robolectric's class loading for each test method. It takes the stock instrumentation
 * configuration and rebuilds it so that the org.apache.http package and every listed class load
 * from the ordinary test class loader instead of being acquired by the sandbox.
 */
package com.sina.radio;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for tests whose code reaches httpclient: keeps org.apache.http.* out of the
 * sandbox, so httpclient 4.5.14 / httpcore 4.4.16 are used instead of the stale copies inside
 * android-all. Each of those classes is listed too: InstrumentationConfiguration.equals() ignores
 * the package list, so a cached stock sandbox would otherwise be reused.
 */
public class HttpRunner extends RobolectricTestRunner {
	private static final String[] ANDROID_ALL_HTTP_CLASSES = {
		"org.apache.http.conn.ConnectTimeoutException",
		"org.apache.http.conn.scheme.HostNameResolver",
		"org.apache.http.conn.scheme.LayeredSocketFactory",
		"org.apache.http.conn.scheme.SocketFactory",
		"org.apache.http.conn.ssl.AbstractVerifier",
		"org.apache.http.conn.ssl.AllowAllHostnameVerifier",
		"org.apache.http.conn.ssl.BrowserCompatHostnameVerifier",
		"org.apache.http.conn.ssl.SSLSocketFactory",
		"org.apache.http.conn.ssl.StrictHostnameVerifier",
		"org.apache.http.conn.ssl.X509HostnameVerifier",
		"org.apache.http.params.CoreConnectionPNames",
		"org.apache.http.params.HttpConnectionParams",
		"org.apache.http.params.HttpParams",
	};

	public HttpRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starting from the superclass's configuration keeps its default exclusions; the trailing
		// dot in the prefix limits it to classes and subpackages of org.apache.http.
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(
				super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.");
		for (String c : ANDROID_ALL_HTTP_CLASSES) {
			b.doNotAcquireClass(c);
		}
		return b.build();
	}
}
