/*
 * Copies named resources out of the plug-in's own jar onto disk and turns files into URLs.
 */
package com.bravarix.commandad;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;

/**
 * Copies the libraries packed in the plug-in's own jar out to files.
 */
public class JarUtils {
    public static void extractFromJar(String name, String path) throws IOException {
        File target = new File(path);
        // The target's folders are created first; Files.copy without options then fails if the
        // target file already exists.
        target.getParentFile().mkdirs();
        try (InputStream in = JarUtils.class.getResourceAsStream("/" + name)) {
            Files.copy(in, target.toPath());
        }
    }

    public static URL getJarUrl(File file) throws MalformedURLException {
        return file.toURI().toURL();
    }
}
