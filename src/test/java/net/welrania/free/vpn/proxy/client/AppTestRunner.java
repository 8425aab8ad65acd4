package net.welrania.free.vpn.proxy.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import net.welrania.free.vpn.proxy.client.widget.VPNWidget;
import net.welrania.protoconfid.sdk.AccountPreferences;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.util.inject.Injector;

import standin.StandIns;

/**
 * The one runner of every test: the package with native methods (and PacketBuffer, which its
 * signatures name) stays in the JVM's own class loader, so the native library loads once and
 * every sandbox shares it; so do the stand-in servers, which it starts once for the JVM, and the
 * org.json they hand to tests.
 */
public class AppTestRunner extends RobolectricTestRunner {
    /** One injector for every test, so they share sandboxes as with Robolectric's own. */
    private static final Injector INJECTOR = injector();

    /** With -Dcountry=XX (the start command) the device's locale has that region before the app starts. */
    private static Injector injector() {
        Injector.Builder builder = defaultInjector();
        String country = System.getProperty("country");
        if (country != null) {
            Config device = new Config.Builder().setQualifiers("en-r" + country.toUpperCase(Locale.ROOT)).build();
            builder.bind(GlobalConfigProvider.class, () -> device);
        }
        return builder.build();
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass, INJECTOR);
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

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return FreshPreferences.class;
    }

    /**
     * The preference store keeps one instance per process, bound to the first application; each
     * test has its own application, so the instance is let go after every test, before the next
     * application starts and reads it. The widget's binding, also one per process, is let go as
     * when the last widget is removed.
     */
    public static class FreshPreferences extends DefaultTestLifecycle {
        @Override
        public void afterTest(Method method) {
            try {
                Field instance = AccountPreferences.class.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
                new VPNWidget().onDisabled(RuntimeEnvironment.getApplication());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            super.afterTest(method);
        }
    }
}
