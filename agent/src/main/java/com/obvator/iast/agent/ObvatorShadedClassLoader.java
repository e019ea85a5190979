package com.obvator.iast.agent;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the core jar, AgentLoader with its own Byte Buddy, apart from the agent's own classes.
 */
public class ObvatorShadedClassLoader extends URLClassLoader {

    public ObvatorShadedClassLoader(URL coreJar, ClassLoader parent) {
        super(new URL[] { coreJar }, parent);
    }
}
