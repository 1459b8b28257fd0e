package com.velnenor.areffect;

/**
 * The API set for {@link ArEffectClientFactory} to use in order to
 * implement (reflection-based) {@link ArEffectClient} implementation.
 */
interface Core {

    /**
     * Mirrors ArEffectClient so the client side can forward each call one to one.
     */
    public void onSurfaceCreated();

    public void onSurfaceChanged(int width, int height);

    public void onUpdate();

    public void onDrawFrame();

    public void onEndDrawFrame();

    /**
     * CoreImpl throws IllegalArgumentException for a zero address or a non-positive size or
     * channel count.
     */
    public void onRecordAudio(int audioBufAddr, int audioBufSize, int numChannels);

    public void onDestroySurface();

    /**
     * CoreImpl throws IllegalArgumentException for a zero address.
     */
    public void getStatus(int statusBufAddr);

    public boolean isStandardUIEnabled();

    public void setStandardUIEnabled(boolean enable);
}
