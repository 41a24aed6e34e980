/*
 * Stand-in for the user roles of the SafeNet Luna HSM provider (a device, see LunaSlotManager).
 */
package com.safenetinc.luna;

public enum UserRole {
    CRYPTO_OFFICER, CRYPTO_USER
}
