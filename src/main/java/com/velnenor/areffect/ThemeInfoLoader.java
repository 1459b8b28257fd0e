/*
 * Discovers theme packages and reads a description of each theme from an XML resource inside that
 * package. Each call to getThemeCount clears the shared themes list and rebuilds it. It asks the
 * PackageManager for broadcast receivers of the theme-info action, skips packages that lack any
 * required permission, and parses the XML named by the receiver's meta-data through a context for
 * that package. Values in the XML may be literals or resource references, resolved against the
 * theme package's resources. getTheme only reads the list, so it must follow getThemeCount and use
 * an index below the count it returned.
 */
package com.velnenor.areffect;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class ThemeInfoLoader {

    private static final String TAG = ThemeInfoLoader.class.getSimpleName();

    /**
     * Filled only by loadThemes and emptied at its start; one package may add several entries, one
     * per theme element in its XML.
     */
    private final ArrayList<ThemeInfo> themes = new ArrayList<>();
    private final Context context;

    /**
     * Construct an instance that use {@code context} to resolve resource values.
     *
     * @param context The base context that's used to resolve external resource values using the
     *                {@link android.content.Context#createPackageContext(String, int)}
     */
    public ThemeInfoLoader(Context context) {
        this.context = context;
    }

    /**
     * Reloads on every call, so the count reflects packages installed or removed since the last
     * call, and indices from an earlier count may now point at other themes.
     */
    public int getThemeCount() {
        loadThemes(context);
        return themes.size();
    }

    /**
     * Nothing is loaded here; without a prior getThemeCount the list is empty and any index throws
     * IndexOutOfBoundsException.
     */
    public ThemeInfo getTheme(int idx) {
        return themes.get(idx);
    }

    private void loadThemes(Context context) {
        themes.clear();
        final Intent intent = new Intent("com.velnenor.areffect.ACTION_THEME_INFO");
        final PackageManager pm = context.getPackageManager();
        // GET_META_DATA is needed, otherwise activityInfo.metaData is not filled in and every
        // theme's resource id would read as 0.
        final List<ResolveInfo> infos = pm.queryBroadcastReceivers(intent, PackageManager.GET_META_DATA);
        final int count = infos.size();
        for (int i = 0; i < count; i++) {
            final ResolveInfo info = infos.get(i);
            final ApplicationInfo appInfo = info.activityInfo.applicationInfo;
            // Each matching receiver is handled separately with its own meta-data, so a package
            // with two such receivers is read twice.
            loadThemeInfo(context, appInfo.packageName, info.activityInfo.metaData);
        }
    }

    private void loadThemeInfo(Context context, String themePkg, Bundle meta) {
        StringBuilder permissionDenials = null;
        // Every missing permission is collected before deciding, so the warning lists them all at
        // once; a single denial is enough to skip the package.
        for (String permission : RequiredPermissions.PERMISSIONS) {
            if (context.getPackageManager().checkPermission(permission, themePkg) == PackageManager.PERMISSION_DENIED) {
                if (permissionDenials == null) permissionDenials = new StringBuilder();
                permissionDenials.append(permission);
                permissionDenials.append("\n");
            }
        }
        if (permissionDenials != null) {
            Log.w(TAG, "Theme '" + themePkg + "' lacks required permissions: " + permissionDenials.toString());
            return;
        }

        // Without meta-data the id is 0, which no XML has.
        final int id = meta == null ? 0 : meta.getInt("com.velnenor.areffect.META_KEY_THEME_INFO_RES_ID");
        // A package removed between the query and this call makes this throw BridgeException,
        // which ends the whole load.
        final Context themeContext = Reflections.createPackageContext(context, themePkg);
        Log.d(TAG, "trying to load theme info from: " + themePkg);
        XmlResourceParser xml = null;
        try {
            xml = themeContext.getResources().getXml(id);
        } catch (android.content.res.Resources.NotFoundException e) {
            Log.w(TAG, "Theme information XML could't find in theme '" + themePkg + "'");
            return;
        }

        try {
            // Parser state across events: text holds the latest text node and is reset at every
            // end tag, so each element's value is the text just before its closing tag, and an
            // element with no text gives null.
            String tagName = null;
            String name = null;
            String value = null;
            String text = null;
            ThemeInfo themeInfo = null;
            final ArrayList<String> categories = new ArrayList<String>();
            while (true) {
                xml.next();
                int type = xml.getEventType();
                switch (type) {
                    case XmlPullParser.START_TAG:
                        tagName = xml.getName();
                        if ("theme".equals(tagName)) {
                            themeInfo = new ThemeInfo();
                            themeInfo.packageName = themePkg;
                        } else if (themeInfo != null && "extra".equals(tagName)) {
                            themeInfo.extras = new Bundle();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xml.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        tagName = xml.getName();
                        if (themeInfo != null) {
                            if ("theme".equals(tagName)) {
                                if (!categories.isEmpty()) {
                                    // Categories collect across the whole theme and are copied out
                                    // at its end; a theme without any leaves categories null
                                    // rather than an empty array.
                                    themeInfo.categories = categories.toArray(
                                            new String[categories.size()]);
                                    categories.clear();
                                }
                                this.themes.add(themeInfo);
                                Log.d(TAG, "theme info fetched: " + themePkg + " - " + themeInfo.label);
                                themeInfo = null;
                            } else if ("label".equals(tagName)) {
                                themeInfo.label = resolveString(text, themeContext);
                            } else if ("icon".equals(tagName)) {
                                themeInfo.icon = resolveIcon(text, themeContext, meta);
                            } else if ("action".equals(tagName)) {
                                themeInfo.action = resolveString(text, themeContext);
                            } else if ("category".equals(tagName)) {
                                categories.add(resolveString(text, themeContext));
                            } else if ("data".equals(tagName)) {
                                themeInfo.data = resolveString(text, themeContext);
                            } else if ("activity-class-name".equals(tagName)) {
                                themeInfo.activityClassName = resolveString(text, themeContext);
                            } else if (themeInfo.extras != null) {
                                // Extras expect a string or int element wrapping a key and a
                                // value. The key is resolved at once, but the value stays raw
                                // until the wrapping end tag picks its type: int with key k and
                                // value @integer/n stores that integer resource under k.
                                if ("key".equals(tagName)) {
                                    name = resolveString(text, themeContext);
                                } else if ("value".equals(tagName)) {
                                    value = text;
                                } else if ("string".equals(tagName)) {
                                    // name and value are cleared after each entry, so a later
                                    // entry missing its key or value stores under a null key or
                                    // with a null string or 0 rather than reusing the previous
                                    // ones.
                                    themeInfo.extras.putString(name, resolveString(value, themeContext));
                                    name = null;
                                    value = null;
                                } else if ("int".equals(tagName)) {
                                    themeInfo.extras.putInt(name, resolveInt(value, themeContext));
                                    name = null;
                                    value = null;
                                }
                            }
                        }
                        text = null;
                        break;
                    default:
                        break;
                }
                // The check comes after the switch because END_DOCUMENT has no case of its own;
                // the loop ends only here or through an exception.
                if (type == XmlPullParser.END_DOCUMENT) break;
            }
        } catch (XmlPullParserException e) {
            // Malformed XML or a read error in one theme package aborts the whole load as an
            // unchecked exception; the finally block still closes the parser.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            xml.close();
        }
    }

    private String resolveString(String res, Context context) {
        if (res == null) return null;
        String trimmed = res.trim();
        if (trimmed.startsWith("@string/")) {
            int resId = context.getResources().getIdentifier(trimmed, null, context.getPackageName());
            if (resId != 0) {
                try {
                    res = context.getResources().getString(resId);
                } catch (android.content.res.Resources.NotFoundException e) {
                    Log.w(TAG, "Resource specified theme info XML was not found: " + trimmed);
                }
            }
        }
        return res;
    }

    private int resolveInt(String res, Context context) {
        if (res == null) return 0;
        String trimmed = res.trim();
        if (trimmed.startsWith("@integer/")) {
            int resId = context.getResources().getIdentifier(trimmed, null, context.getPackageName());
            if (resId != 0) {
                try {
                    return context.getResources().getInteger(resId);
                } catch (android.content.res.Resources.NotFoundException e) {
                    Log.w(TAG, "Resource specified theme info XML was not found: " + trimmed);
                }
            }
        }
        try {
            return Integer.parseInt(trimmed);
        } catch (NumberFormatException exc) { }
        return 0;
    }

    private Drawable resolveIcon(String res, Context context, Bundle meta) {
        if (res == null) return null;
        String trimmed = res.trim();
        int id;
        if (trimmed.startsWith("@drawable/")) {
            id = context.getResources().getIdentifier(trimmed, null, context.getPackageName());
        } else {
            id = meta.getInt("com.velnenor.areffect.META_KEY_THEME_ICON_RES_ID." + res);
        }
        if (id != 0) {
            try {
                return context.getResources().getDrawable(id);
            } catch (android.content.res.Resources.NotFoundException e) {
                Log.w(TAG, "Resource specified theme info XML was not found: " + trimmed);
            }
        }
        return null;
    }

    /**
     * Plain holder filled field by field by the parser; an element absent from the XML leaves its
     * field null, and packageName is set as soon as the theme element opens.
     */
    static final class ThemeInfo {
        public String label;
        public String packageName;
        public String activityClassName;
        public Drawable icon;
        public Bundle extras;
        public String action;
        public String[] categories;
        public String data;
    }
}
