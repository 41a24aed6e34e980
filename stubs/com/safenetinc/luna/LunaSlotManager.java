/*
 * Stand-in for the slot manager of the SafeNet Luna HSM provider, a device that this build
 * cannot have. It reports no slots, so a login to a partition finds none and fails.
 */
package com.safenetinc.luna;

public class LunaSlotManager {

    private static final LunaSlotManager INSTANCE = new LunaSlotManager();

    public static LunaSlotManager getInstance() {
        return INSTANCE;
    }

    public int[] getSlotList() {
        return new int[0];
    }

    public boolean isTokenPresent(int slot) {
        return false;
    }

    public String getTokenLabel(int slot) {
        return null;
    }

    public boolean login(int slot, UserRole role, String pin) {
        return false;
    }
}
