package net.welrania.free.vpn.proxy.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import standin.StandIns;

/**
 * The one runner of every test: the package with native methods (and PacketBuffer, which its
 * signatures name) stays in the JVM's own class loader, so the native library loads once and
 * every sandbox shares it; so do the stand-in servers, which it starts once for the JVM, and the
 * org.json they hand to tests.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // Up before any sandbox: the app's own start (offer page) already reaches them, and their
        // TLS is set up before Robolectric adds its security provider.
        try {
            StandIns.start();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("net.welrania.protoconfid.sdk.vpn.encryption")
                .doNotAcquireClass("net.welrania.protoconfid.sdk.PacketBuffer")
                .doNotAcquirePackage("standin")
                .doNotAcquirePackage("org.json")
                .build();
    }

    /**
     * Each test gets fresh SharedPreferences, but the app's preference store keeps the one it
     * opened first in a static: it is dropped before the test's application starts.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Field store = bootstrappedMethod.getDeclaringClass().getClassLoader()
                .loadClass("net.welrania.protoconfid.sdk.AccountPreferences").getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
