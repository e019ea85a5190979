package com.obvator.iast.sensor.util;

import com.obvator.iast.boot.sensor.util.ObvatorLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

public final class AcuSensorUtils {

    private AcuSensorUtils() {
    }

    /**
     * Every file under the folder, at any depth, whose whole path matches the regex. A null folder,
     * as getRealPath gives for an application that is not on disk, gives an empty list.
     */
    public static List<File> getFileListInDir(final String dir, final String regex) {
        final List<File> files = new ArrayList<File>();
        if (dir != null) {
            collectFiles(new File(dir), Pattern.compile(regex), files);
        }
        return files;
    }

    private static void collectFiles(final File dir, final Pattern pattern, final List<File> files) {
        final File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (final File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, pattern, files);
            } else if (pattern.matcher(child.getPath()).matches()) {
                files.add(child);
            }
        }
    }

    /**
     * The matching files of the folders on the class path.
     */
    public static List<File> getFileListInClasspath(final String regex) {
        final List<File> files = new ArrayList<File>();
        for (final File entry : getClasspathEntries()) {
            if (entry.isDirectory()) {
                files.addAll(getFileListInDir(entry.getPath(), regex));
            }
        }
        return files;
    }

    /**
     * The matching entries of the jars on the class path, each as a file named by its resource
     * path from the root, e.g. /application.yml, which readPropertiesFromFile reads with inJar set.
     */
    public static Set<File> getFilesFromJar(final String regex) {
        final Pattern pattern = Pattern.compile(regex);
        final Set<File> files = new HashSet<File>();
        for (final File entry : getClasspathEntries()) {
            if (!entry.isFile()) {
                continue;
            }
            try (JarFile jar = new JarFile(entry)) {
                for (final Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                    final JarEntry jarEntry = entries.nextElement();
                    if (!jarEntry.isDirectory() && pattern.matcher(jarEntry.getName()).matches()) {
                        files.add(new File("/" + jarEntry.getName()));
                    }
                }
            } catch (final IOException e) {
                ObvatorLogger.debug("Failed to read jar %s: %s", entry, e.getMessage());
            }
        }
        return files;
    }

    private static List<File> getClasspathEntries() {
        final List<File> entries = new ArrayList<File>();
        for (final String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                entries.add(new File(entry));
            }
        }
        return entries;
    }

    /**
     * Reads a properties file from disk, or with inJar set the class path resource of that path.
     * Gives null when it cannot be read.
     */
    public static Properties readPropertiesFromFile(final String path, final boolean inJar) {
        final Properties props = new Properties();
        try (InputStream in = inJar
                ? Thread.currentThread().getContextClassLoader().getResourceAsStream(path.replaceFirst("^/+", ""))
                : new FileInputStream(path)) {
            props.load(in);
            return props;
        } catch (final Exception e) {
            ObvatorLogger.debug("Failed to read properties file %s: %s", path, e.getMessage());
            return null;
        }
    }

    /**
     * Joins two pieces of a URL path with one slash between them and a slash in front, e.g.
     * "/api/" and "users" give "/api/users", and two empty pieces give "/".
     */
    public static String getRouteFromComponents(final String first, final String second) {
        final String route = ("/" + first + "/" + second).replaceAll("/{2,}", "/");
        return route.length() > 1 && route.endsWith("/") ? route.substring(0, route.length() - 1) : route;
    }

    /**
     * The text of an item of a mail client's IMAP command argument: an atom keeps it in its string
     * field, a quoted string in its bytes field; any other item prints as it is.
     */
    public static String getArgumentItemText(final Object item) {
        try {
            final Field field = item.getClass().getDeclaredField(
                    item.getClass().getSimpleName().equals("Atom") ? "string" : "bytes");
            field.setAccessible(true);
            final Object text = field.get(item);
            return text instanceof byte[] ? new String((byte[]) text, StandardCharsets.ISO_8859_1) : String.valueOf(text);
        } catch (final ReflectiveOperationException | RuntimeException e) {
            return String.valueOf(item);
        }
    }

    /**
     * A WebLogic server is started with its name in the weblogic.Name system property.
     */
    public static boolean isServerWeblogic() {
        return System.getProperty("weblogic.Name") != null;
    }
}
