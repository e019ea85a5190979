package com.obvator.iast.sensor.dynamic.spring.configs;

import com.obvator.iast.boot.sensor.util.ObvatorLogger;
import com.obvator.iast.sensor.configs.AbstractSpringConfigHandler;
import com.obvator.iast.sensor.configs.SpringConfigHandler;
import com.obvator.iast.sensor.dynamic.spring.util.ObvatorSpringFiveUtils;
import com.obvator.iast.sensor.enums.FrameworkType;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.factory.config.YamlProcessor;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.web.context.WebApplicationContext;

/**
 * Implementation of {@link SpringConfigHandler}
 * This class is handling the config rules that we check for in Spring
 */
public final class SpringFiveConfigHandler extends AbstractSpringConfigHandler {

    private static final SpringFiveConfigHandler INSTANCE = new SpringFiveConfigHandler();
    /**
     * 1800 seconds, the upper bound a session timeout may reach before it is reported.
     */
    private static final long MAX_SESSION_TIMEOUT_IN_SECONDS = 30 * 60L; // 30 minutes
    private static final ObvatorSpringFiveUtils OBVATOR_SPRING_UTILS = new ObvatorSpringFiveUtils();


    public static SpringConfigHandler getInstance() {
        return INSTANCE;
    }

    @Override
    protected Set<String> processGeneralSpringConfigs(ContextObjectWrapper ctx) {

        // Only the root web context is read here, so beans and properties local to a child
        // dispatcher context are not checked.
        WebApplicationContext springContext = OBVATOR_SPRING_UTILS.getRootSpringWebApplicationContext(ctx);
        // Without a root context no check runs, not even the servlet init parameter check further
        // down.
        if (springContext == null) {
            ObvatorLogger.debug("Failed to retrieve Spring Web application context");
            return Collections.emptySet();
        }

        // set up all necessary configuration records to read
        Environment springConfigs = springContext.getEnvironment();

        // Several checks add the same issue key, and the set reports each key only once.
        Set<String> configIssues = new HashSet<String>();

        //        Spring Boot: all actuator endpoints exposed
        String springBootEndpointsExposed = springConfigs.getProperty("management.endpoints.web.expose");
        // The older and newer property names for exposed actuator endpoints both map to one issue
        // key, so having both set still reports it once.
        if (exactValueCheck.apply(springBootEndpointsExposed, "*")) {
            configIssues.add("spring_boot_actuator_all_endpoints_exposed");
        }
        //        Spring Boot: all actuator endpoints exposed
        String springBootEndpointsExposureInclude = springConfigs.getProperty("management.endpoints.web.exposure.include");
        if (exactValueCheck.apply(springBootEndpointsExposureInclude, "*")) {
            configIssues.add("spring_boot_actuator_all_endpoints_exposed");
        }

        //        Spring Boot: shutdown endpoint enabled
        String springBootShutdownExposed = springConfigs.getProperty("management.endpoint.shutdown.enabled");
        if (exactValueCheck.apply(springBootShutdownExposed, "true")) {
            configIssues.add("spring_boot_actuator_shutdown_exposed");
        }

        //        Spring boot dev tools enabled in production
        String springDevToolsEnabled = springConfigs.getProperty("spring.devtools.remote.secret");
        if (emptyValueCheck.apply(springDevToolsEnabled, false)) {
            configIssues.add("spring_boot_dev_tools_enabled_in_production");
        }

        //        Spring: session tracking mode set to URL
        String springUrlSessionTracking = springConfigs.getProperty("server.servlet.session.tracking-modes");
        if (exactValueCheck.apply(springUrlSessionTracking, "url")) {
            configIssues.add("spring_session_tracking_mode_url");
        }

        //        Spring: Session timeout higher than 30 minutes
        String springSessionTimeout = springConfigs.getProperty("server.servlet.session.timeout");
        try {
            if (emptyValueCheck.apply(springSessionTimeout, false)) {
                // Spring-style values lack the ISO prefix, so "45M" becomes "PT45M", which parses
                // to 2700 seconds. A bare number is seconds, "1800" becoming "PT1800S", and days
                // come before the time part, "2d" becoming "P2d". A value that already starts
                // with "P" is left unchanged.
                if (springSessionTimeout.matches("\\d+")) {
                    springSessionTimeout += "S";
                }
                springSessionTimeout = (springSessionTimeout.startsWith("P") ? ""
                        : springSessionTimeout.matches("\\d+[dD]") ? "P" : "PT") + springSessionTimeout;
                long timeoutInSeconds = Duration.parse(springSessionTimeout).getSeconds();
                if (numericGreaterThanCheck.apply(timeoutInSeconds, MAX_SESSION_TIMEOUT_IN_SECONDS)) {
                    configIssues.add("spring_long_session_timeout");
                }
            }
        } catch (NumberFormatException | DateTimeParseException nfe) {
            ObvatorLogger.debug("Error reading spring session timeout numeric value");
        }

        //        Spring: H2 console enabled
        String springH2ConsoleEnabled = springConfigs.getProperty("spring.h2.console.enabled");
        if (exactValueCheck.apply(springH2ConsoleEnabled, "true")) {
            configIssues.add("spring_h2_console_enabled");
        }

        //        Spring Boot: admin enabled
        String springAdminEnabled = springConfigs.getProperty("spring.application.admin.enabled");
        if (exactValueCheck.apply(springAdminEnabled, "true")) {
            configIssues.add("spring_admin_enabled");
        }

        //        Spring: html escaping disabled in Spring MVC
        String springHtmlEscapeDisabled = ctx.getInitParameter("defaultHtmlEscape");
        if (exactValueCheck.apply(springHtmlEscapeDisabled, "false")) {
            configIssues.add("spring_html_escaping_disabled");
        }

        return configIssues;
    }

    /**
     * Converts provided yaml file content to {@link java.util.Properties java.util.Properties}.
     *
     * @param filename - path to the yaml file to read
     * @param isJarResource - whether the file is read from the classpath instead of the disk
     * @return yaml file content
     */
    protected Properties convertYamlFileToProperties(String filename, boolean isJarResource) {
        Properties props = null;
        try {

            YamlPropertiesFactoryBean yamlDocument = new YamlPropertiesFactoryBean();

            // Later documents override earlier ones, and a missing resource is skipped instead of
            // raising an error.
            yamlDocument.setResolutionMethod(YamlProcessor.ResolutionMethod.OVERRIDE_AND_IGNORE);
            if (isJarResource) {
                yamlDocument.setResources(new Resource[]{new ClassPathResource(filename)});
            } else {
                // Builds a file: URL from the plain path, so relative paths are not resolved
                // against the classpath.
                yamlDocument.setResources(new Resource[]{new UrlResource("file", filename)});
            }

            props = yamlDocument.getObject();
            ObvatorLogger.debug(String.format("Detected %d properties in file %s", props != null ? props.size() : 0, filename));
        } catch (Exception ex) {
            ObvatorLogger.debug(String.format("Failed to read yaml file %s with error %s", filename, ex.getMessage()));
        }

        // Callers never get null. An unreadable file or a parse failure yields an empty
        // Properties.
        return props == null ? new Properties() : props;
    }

    @Override
    public FrameworkType getFrameworkType() {
        return FrameworkType.SPRING5;
    }
}
