/*
 * Creates Spring config and route handlers by reflection: each method builds a class name from a
 * fixed root package, a sub-package and the framework type's class prefix. It then loads and
 * initializes that class through this factory's own class loader and calls its public no-arg
 * constructor. Each call returns a new instance.
 */
package com.obvator.iast.sensor;

import com.obvator.iast.boot.sensor.util.ObvatorLogger;
import com.obvator.iast.sensor.configs.SpringConfigHandler;
import com.obvator.iast.sensor.enums.FrameworkType;
import com.obvator.iast.sensor.routes.RouteHandler;

public class SpringHandlerFactory {

    /**
     * Root shared by both lookups; the trailing dot lets the sub-package name be appended
     * directly.
     */
    private static String DYNAMIC_PACKAGE = "com.obvator.iast.sensor.dynamic.spring.";


    /**
     * Builds the class name from the framework's prefix, giving
     * "com.obvator.iast.sensor.dynamic.spring.configs.<prefix>ConfigHandler", and needs a public
     * no-arg constructor. Any failure is logged only at debug level and yields null, so callers
     * must null-check.
     */
    public static SpringConfigHandler getSpringConfigHandler(FrameworkType frameworkType){
        try {
            Class<?> configHandlerClass =
                    Class.forName(DYNAMIC_PACKAGE + "configs." +frameworkType.getClassPrefix() + "ConfigHandler",
                            true, SpringHandlerFactory.class.getClassLoader());
            return (SpringConfigHandler)configHandlerClass.getConstructor().newInstance();
        } catch (Exception e) {
            ObvatorLogger.debug("ERROR: initializing Config Handler %s", e.getMessage());
        }
        return null;
    }

    /**
     * Mirrors the config lookup in the routes sub-package, so prefix P gives
     * ...spring.routes.PRouteHandler; any failure, including a failed cast, is logged at debug
     * level and yields null.
     */
    public static RouteHandler getSpringRouteHandler(FrameworkType frameworkType){

        try {
            Class<?> routeHandlerClass =
                    Class.forName(DYNAMIC_PACKAGE + "routes." +frameworkType.getClassPrefix() + "RouteHandler",
                            true, SpringHandlerFactory.class.getClassLoader());
            return (RouteHandler)routeHandlerClass.getConstructor().newInstance();
        } catch (Exception e) {
            ObvatorLogger.debug("ERROR: initializing Route Handler %s", e.getMessage());
        }
        return null;
    }
}
