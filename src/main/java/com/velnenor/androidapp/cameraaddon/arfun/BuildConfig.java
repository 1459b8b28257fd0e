package com.velnenor.androidapp.cameraaddon.arfun;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
