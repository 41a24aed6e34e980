/*
 * Stand-in for the key lookup of the SafeNet Luna HSM provider (a device, see LunaSlotManager).
 * No HSM holds keys here, so no alias is found.
 */
package com.safenetinc.luna.provider.key;

import java.security.Key;

public abstract class LunaKey implements Key {

    private static final long serialVersionUID = 1L;

    public static LunaKey LocateKeyByAlias(String alias, int slot) {
        return null;
    }
}
