package com.velnenor.areffect;

import android.content.Context;

/**
 * The factory class for {@link Core} implementations.
 */
final class CoreFactory {

    /**
     * Only static factory methods are offered, so no instance is ever created.
     */
    private CoreFactory() {
        // Do nothing.
    }

    /**
     * Returns an instance of {@link Core}.
     *
     * @param coreContext
     *            The context of the AR Effect core.
     * @param clientVersion
     *            The version associated with the caller's implementation.
     *            Must be >=1.
     * @param initParam
     *            An {@link ArEffectClient.InitParam} instance. Its compile-type
     *            is {@link Object} and its fields are read by reflection.
     *
     * @return a new instance of {@link Core}.
     */
    public static Core createCore(Context coreContext, int clientVersion,
            Object initParam) {
        // Invalid arguments make the CoreImpl constructor throw IllegalArgumentException.
        return new CoreImpl(coreContext, clientVersion, initParam);
    }

    /**
     * Returns the version number of Core side.
     */
    public static int getCoreVersion() {
        // Lets the client compare its own version against the core's before relying on newer
        // calls.
        return CoreImpl.getVersion();
    }
}
