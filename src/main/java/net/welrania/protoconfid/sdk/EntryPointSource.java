package net.welrania.protoconfid.sdk;

/**
 * Where named HTTP entry points ("terms", "ip-info", ...) are turned into URLs; the resolver is
 * the one handed to SdkBootstrap.configure.
 */
public class EntryPointSource {
    private static Resolver resolver;

    static void setResolver(Resolver entryPoints) {
        resolver = entryPoints;
    }

    /**
     * Null when no resolver is set or the name is unknown.
     */
    public static String resolve(String name) {
        return resolver == null ? null : resolver.resolve(name);
    }

    public interface Resolver {
        String resolve(String name);
    }
}
