/*
 * Holds shared constants: property keys for the sensor, the injected-content tags, deployment
 * folder and file names, and the class names of the default and JSP servlets of several
 * containers, merged into one set.
 */
package com.obvator.iast.boot.sensor.util;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SensorConstants {

    public static final String SENSOR_PROP_AGENTURL = "sensoragent";
    public static final String SENSOR_PROP_VERSION = "sv";
    public static final String SENSOR_VERSION_PREFIX = "java-";

    public static final String SENSOR_PROP_SCANID = "scan-id";
    public static final String SENSOR_PROP_PASSWORD = "password";

    public static final String INJECTED_START_TAG = "AcuStart";
    public static final String INJECTED_END_TAG = "AcuEnd";

    public static final String WEB_INF = "WEB-INF";

    public static final String META_INF = "META-INF";
    /**
     * Built with the platform separator, e.g. "org/springframework/boot" on Unix-like systems,
     * unlike WEB_APP_LIB below, which always uses '/'.
     */
    public static final String SPRING_BOOT_FOLDER = "org" + File.separator + "springframework" + File.separator + "boot";

    public static final String SERVLET_DEPLOYMENT_DESCRIPTOR_FILE = "web.xml";

    public static final String WEB_APP_LIB = "WEB-INF/lib";

    /**
     * Case-sensitive: "lib.jar" matches, "LIB.JAR" does not.
     */
    public static final String JAR_FILE_PATH_REGEX = ".*\\.jar$";

    public static final Set<String> TOMCAT_STANDARD_SERVLETS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "org.apache.catalina.servlets.DefaultServlet",
            "org.apache.jasper.servlet.JspServlet")));

    public static final Set<String> JETTY_STANDARD_SERVLETS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "org.eclipse.jetty.servlet.DefaultServlet",
        "org.eclipse.jetty.jsp.JettyJspServlet")
    ));

    public static final Set<String> WILDFLY_STANDARD_SERVLETS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "io.undertow.servlet.handlers.DefaultServlet",
        "org.apache.jasper.servlet.JspServlet")));

    public static final Set<String> CONTAINERS_STANDARD_SERVLETS;

    static {
        Set<String> tempUnionStandardServlets = new HashSet<>();
        tempUnionStandardServlets.addAll(TOMCAT_STANDARD_SERVLETS);
        tempUnionStandardServlets.addAll(JETTY_STANDARD_SERVLETS);
        tempUnionStandardServlets.addAll(WILDFLY_STANDARD_SERVLETS);
        CONTAINERS_STANDARD_SERVLETS = Collections.unmodifiableSet(tempUnionStandardServlets);
    }

    public static final String SLF4J_BRIDGE_FLAG = "SLF4J_BRIDGE_ACTIVATED";

    private SensorConstants() {
        // hide utility class constructor
    }
}
