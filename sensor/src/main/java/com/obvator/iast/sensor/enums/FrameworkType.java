package com.obvator.iast.sensor.enums;

/**
 * The routing framework of the application. The class prefix names the handler classes of the
 * framework; both Spring versions take the SpringFive classes, which both Spring jars hold.
 */
public enum FrameworkType {
    SPRING5("SpringFive"), SPRING6("SpringFive"), STRUTS2("Struts2"), JERSEY("Jersey"), SERVLET("Servlet");

    private final String classPrefix;

    FrameworkType(final String classPrefix) {
        this.classPrefix = classPrefix;
    }

    public String getClassPrefix() {
        return classPrefix;
    }
}
