/*
 * Host stand-in for the app's dex as dalvik.system.DexFile reads it: here the APK is the main
 * output directory (target/classes), so entries() lists the names of the classes compiled there,
 * as the APK's dex would. Replaces Robolectric's own DexFile shadow when listed.
 */
package com.velnenor.host;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Implements(value = DexFile.class, isInAndroidSdk = false)
public class ShadowAppDexFile {

    /** A class compiled with the app, whose location gives the main output directory. */
    private static final String PROBE = "com/velnenor/areffect/StandardUiFactory.class";

    @Implementation
    protected Enumeration<String> entries() {
        try {
            Path root = Paths.get(ShadowAppDexFile.class.getClassLoader().getResource(PROBE).toURI());
            for (int i = PROBE.split("/").length; i > 0; i--) {
                root = root.getParent();
            }
            final Path classes = root;
            try (Stream<Path> files = Files.walk(classes)) {
                List<String> names = files
                        .map(file -> classes.relativize(file).toString())
                        .filter(name -> name.endsWith(".class"))
                        .map(name -> name.substring(0, name.length() - ".class".length())
                                .replace(classes.getFileSystem().getSeparator(), "."))
                        .sorted()
                        .collect(Collectors.toList());
                return Collections.enumeration(names);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
