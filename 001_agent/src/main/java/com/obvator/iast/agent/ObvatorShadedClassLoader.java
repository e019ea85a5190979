package com.obvator.iast.agent;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the core jar, with its own copy of Byte Buddy, ahead of the parent: a class the core jar
 * holds is never taken from the application's class path. Everything else is asked of the parent.
 */
public class ObvatorShadedClassLoader extends URLClassLoader {

    public ObvatorShadedClassLoader(URL coreJar, ClassLoader parent) {
        super(new URL[] { coreJar }, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException notInCore) {
                    loaded = super.loadClass(name, false);
                }
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }
}
