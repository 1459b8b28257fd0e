package com.velnenor.areffect;

/**
 * Permissions a theme package must hold before its themes are listed.
 */
final class RequiredPermissions {

    private RequiredPermissions() {
    }

    /**
     * A theme package is listed only when it holds every entry here.
     */
    static final String[] PERMISSIONS = {
        "com.velnenor.areffect.permission.THEME",
    };
}
