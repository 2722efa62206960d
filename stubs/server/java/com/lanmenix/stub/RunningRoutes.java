// Part of the replacement server (see ReplacementServer): answers computed from the server's state.
package com.lanmenix.stub;

final class RunningRoutes {
    private RunningRoutes() {
    }

    static void add(ReplacementServer s) {
    }
}
