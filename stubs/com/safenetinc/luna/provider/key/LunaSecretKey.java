/*
 * Stand-in for a secret key held by the SafeNet Luna HSM (a device, see LunaSlotManager).
 */
package com.safenetinc.luna.provider.key;

import javax.crypto.SecretKey;

public abstract class LunaSecretKey extends LunaKey implements SecretKey {

    private static final long serialVersionUID = 1L;
}
