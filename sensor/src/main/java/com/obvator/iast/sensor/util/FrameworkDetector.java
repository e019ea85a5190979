package com.obvator.iast.sensor.util;

import com.obvator.iast.sensor.enums.FrameworkType;

/**
 * Tells the application's routing framework from the classes the application can load.
 */
public final class FrameworkDetector {

    private static final String SPRING_MVC_CLASS = "org.springframework.web.servlet.DispatcherServlet";
    // present from Spring 6 on
    private static final String SPRING6_CLASS = "org.springframework.aot.AotDetector";
    private static final String STRUTS2_CLASS = "org.apache.struts2.dispatcher.Dispatcher";
    private static final String JERSEY_CLASS = "org.glassfish.jersey.servlet.ServletContainer";

    private FrameworkDetector() {
    }

    /**
     * Spring first, then Struts 2, then Jersey; an application with none of them is a plain servlet
     * application.
     */
    public static FrameworkType detectRoutingFramework() {
        if (isSpring()) {
            return isClassPresent(SPRING6_CLASS) ? FrameworkType.SPRING6 : FrameworkType.SPRING5;
        }
        if (isClassPresent(STRUTS2_CLASS)) {
            return FrameworkType.STRUTS2;
        }
        if (isClassPresent(JERSEY_CLASS)) {
            return FrameworkType.JERSEY;
        }
        return FrameworkType.SERVLET;
    }

    public static boolean isSpring() {
        return isClassPresent(SPRING_MVC_CLASS);
    }

    /**
     * Looks the class file up through the thread's context class loader, the application's, so
     * nothing is loaded.
     */
    private static boolean isClassPresent(final String className) {
        return Thread.currentThread().getContextClassLoader().getResource(className.replace('.', '/') + ".class") != null;
    }
}
