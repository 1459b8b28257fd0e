/*
 * Host stand-in for EGL 1.0: there is no display here, so every call does nothing and fails
 * (null objects, false, EGL_BAD_DISPLAY). The framework's EGL cannot even load under Robolectric,
 * whose natives it lacks; this is what the GL thread stand-in hands the app's surface factory.
 */
package com.velnenor.host;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

final class HostEgl implements EGL10 {

    public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int s, int[] n) {
        return false;
    }

    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) {
        return false;
    }

    public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) {
        return null;
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) {
        return null;
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) {
        return null;
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) {
        return null;
    }

    public boolean eglDestroyContext(EGLDisplay d, EGLContext c) {
        return false;
    }

    public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) {
        return false;
    }

    public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) {
        return false;
    }

    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) {
        return false;
    }

    public EGLContext eglGetCurrentContext() {
        return null;
    }

    public EGLDisplay eglGetCurrentDisplay() {
        return null;
    }

    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return null;
    }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return null;
    }

    /**
     * This always reports EGL_BAD_DISPLAY, even before any call has failed; real EGL returns
     * EGL_SUCCESS when no error is pending and resets the error after reporting it.
     */
    public int eglGetError() {
        return EGL_BAD_DISPLAY;
    }

    public boolean eglInitialize(EGLDisplay d, int[] version) {
        return false;
    }

    public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) {
        return false;
    }

    public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) {
        return false;
    }

    public String eglQueryString(EGLDisplay d, int name) {
        return null;
    }

    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) {
        return false;
    }

    public boolean eglReleaseThread() {
        return false;
    }

    public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) {
        return false;
    }

    public boolean eglTerminate(EGLDisplay d) {
        return false;
    }

    public boolean eglWaitGL() {
        return false;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return false;
    }
}
