/*
 * Stand-in for the JCA provider of the SafeNet Luna HSM (a device, see LunaSlotManager). It
 * registers under the name "LunaProvider" and offers no services.
 */
package com.safenetinc.luna.provider;

import java.security.Provider;

public class LunaProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public LunaProvider() {
        super("LunaProvider", "1.0", "Stand-in for the Luna HSM provider, without services");
    }
}
