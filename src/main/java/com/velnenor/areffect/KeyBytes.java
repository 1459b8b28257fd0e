package com.velnenor.areffect;

final class KeyBytes {
    // Placeholder for the 32-byte key.
    private static final byte[] key = new byte[32];

    /**
     * Returns the shared array itself, so any caller's write is seen by every later caller.
     */
    public static byte[] getKey() {
        return key;
    }
}
