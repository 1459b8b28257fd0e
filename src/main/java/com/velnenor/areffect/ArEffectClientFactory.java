package com.velnenor.areffect;

/**
 * A factory class for (reflection-based) {@link ArEffectClient}
 * implementations.
 */
public final class ArEffectClientFactory {

    /**
     * Only static factory methods are offered, so no instance is ever created.
     */
    private ArEffectClientFactory() {
        // Do nothing.
    }

    /**
     * Creates and returns the instance of reflection-based
     * {@link ArEffectClient} implementation.
     *
     * @param param
     *            the parameters for initialization.
     * @return the instance of reflection-based {@link ArEffectClient}
     *         implementation.
     */
    public static ArEffectClient createClient(ArEffectClient.InitParam param) {
        // Each call builds a new client; nothing is cached or shared between calls.
        return new ReflectiveArEffectClient(param);
    }
}
