/*
 * Runs tests under Robolectric with the org.apache.http classes taken from the test class path.
 */
package com.valnelor.catalogs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with Apache HttpClient taken from the class path: the platform jar keeps a few
 * legacy org.apache.http classes that would hide the library's own (as the app's legacy HTTP
 * library does on a device).
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes under org.apache.http. are left to the parent class loader and not loaded
        // through Robolectric, so the library's own versions are used.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
