package net.welrania.protoconfid.sdk;

/**
 * A screen or part of one that redraws itself from the current app state.
 */
public interface Refreshable {
    void refresh();
}
