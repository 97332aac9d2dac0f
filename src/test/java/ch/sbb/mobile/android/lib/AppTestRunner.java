package ch.sbb.mobile.android.lib;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the app's own org.apache.http client (httpclient 4.5, as the app shipped it): android-all carries
 * a few legacy org.apache.http classes that would otherwise hide httpclient's and break every request.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Leaving org.apache.http out of the instrumenting class loader means the test classpath's
        // httpclient classes are used, not the copies that android-all carries.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }
}
