// Part of the replacement server (see ReplacementServer): answers computed from the server's state.
package com.lanmenix.stub;

final class AccountRoutes {
    private AccountRoutes() {
    }

    static void add(ReplacementServer s) {
    }
}
