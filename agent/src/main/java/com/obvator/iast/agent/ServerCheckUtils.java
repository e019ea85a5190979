/*
 * Detects the host application server from JVM system properties, defaulting each missing property
 * to an empty string so no check sees null.
 */
package com.obvator.iast.agent;

public class ServerCheckUtils {
    private ServerCheckUtils() {}
    
    /**
     * True only when was.install.root is non-empty and wlp.install.dir is empty, so a Liberty
     * install is excluded.
     */
    protected static boolean isWebSphereTraditional() {
        // check if it's WebSphere Traditional or Liberty
        // the wlp property identifies Liberty
        return System.getProperty("was.install.root","").length() > 0 
                && System.getProperty("wlp.install.dir", "").length() == 0;
    }

    protected static boolean isWebSphere() {
        // an IBM logging manager indicates WebSphere
        return System.getProperty("java.util.logging.manager", "")
            .startsWith("com.ibm");
    }
    
    protected static boolean isJBoss() {
        // An empty jboss.home.dir counts as absent.
        return System.getProperty("jboss.home.dir","").length() > 0;
    }

    protected static void showAllProperties() {
        // Prints each system property to standard output as key:value.
        System.getProperties().keySet().stream().forEach(key -> {
            System.out.println(
                String.format("%s:%s", 
                    key, 
                    System.getProperty((String)key)
                )
            );
        });
    }
}
