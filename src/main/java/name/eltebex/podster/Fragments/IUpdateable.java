/*
 * Declares one callback for refreshing a full-screen view.
 */
package name.eltebex.podster.Fragments;

public interface IUpdateable {
    void updateFullScreen();
}
