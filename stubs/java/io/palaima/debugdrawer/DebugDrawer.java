// Stand-in for io.palaima.debugdrawer.DebugDrawer (debug drawer library, not served by any
// registry). The app only keeps a field of this type and never builds a drawer, so there are no
// modules to start or stop.
package io.palaima.debugdrawer;

public class DebugDrawer {

    public void onStart() {
    }

    public void onStop() {
    }
}
