package com.baidu.common;

/**
 * Whether the SDK talks to the server's sandbox: when on, ad requests carry sand_box=1.
 * Release builds run against the live service, so it is off.
 */
public class SandboxConfig {

    /**
     * A compile-time constant with no setter; switching to the sandbox needs a rebuild.
     */
    private static final boolean ENABLED = false;

    public static boolean isEnabled() {
        return ENABLED;
    }
}
