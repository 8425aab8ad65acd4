package net.welrania.protoconfid.sdk;

/**
 * Turns a URL or path into a plain file name.
 */
public class StringUtils {

    /**
     * Keeps the last path segment without query or fragment, and in it only letters, digits, '.',
     * '-' and '_'; e.g. "https://host/a/b.apk?x=1" gives "b.apk". Null stays null.
     */
    public static String sanitize(String text) {
        if (text == null) {
            return null;
        }
        String name = text;
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        return name.replaceAll("[^A-Za-z0-9._-]", "");
    }
}
