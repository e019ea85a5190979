/*
 * Decides, for each incoming request, whether the scanner is talking to the sensor and, if so,
 * answers its queries. A request counts when it carries the enabled aspect header, a scan id or a
 * queries header; its password header is then compared with the configured password. A match turns
 * sensor transmission on and runs each requested query, sending the answers through the sensor
 * facade built by reflection at class load. A mismatch turns transmission off. A request attribute
 * marks a request whose queries were processed, so later calls for the same request return at
 * once.
 */
package com.obvator.iast.sensor.servlet;

import com.obvator.iast.boot.sensor.api.SensorFacade;
import com.obvator.iast.boot.sensor.util.ObvatorLogger;
import com.obvator.iast.boot.sensor.util.SensorConstants;
import com.obvator.iast.sensor.enums.FrameworkType;
import com.obvator.iast.sensor.events.FileQueryEventBuilder;
import com.obvator.iast.sensor.events.PackagesQueryEventBuilder;
import com.obvator.iast.sensor.events.RouteQueryEvent;
import com.obvator.iast.sensor.events.ServerQueryEventBuilder;
import com.obvator.iast.sensor.routes.RouteQueryFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class WebAppContext {

    public static final String HTTP_HDR_ACU_ASPECT = "Acunetix-Aspect";
    public static final String HTTP_HDR_ACU_PASSWORD = "Acunetix-Aspect-Password";
    public static final String HTTP_HDR_ACU_QUERIES = "Acunetix-Aspect-Queries";
    public static final String HTTP_HDR_ACU_SCANID = "Acunetix-Aspect-ScanID";

    private static final String QUERIES_PROCESSED = "com.obvator.iast.boot.sensor.context.QueriesAlreadyProcessed";
    public static final String ACUNETIX_PROPERTIES_FILE = "acu.properties";
    public static final String ACUNETIX_ASPECT_DEF_PASSWORD = "acunetix";
    public static final String ACUNETIX_DEF_VERSION = "19";
    public static final String ACUNETIX_ENV_PASSWORD = "ACU_ENV_PW";
    public static final String ACUNETIX_ASPECT_ENABLED = "enabled";
    public static final String ACUNETIX_ASPECT_SEPARATOR = ";";

    public static final String ACUNETIX_ASPECT_FILELIST = "filelist";
    public static final String ACUNETIX_ASPECT_ASPECTALERTS = "aspectalerts";
    public static final String ACUNETIX_ASPECT_PACKAGES = "packages";
    public static final String ACUNETIX_ASPECT_ROUTES = "routes";

    /**
     * Read once at class load from the system property, falling back to the default constant when
     * the property is unset.
     */
    private static String sensorPassword = System.getProperty(SensorConstants.SENSOR_PROP_PASSWORD, ACUNETIX_ASPECT_DEF_PASSWORD);
    public static String sensorAgentUrl = null;
    public static SensorFacade sensorFacade = null;
    
    static {
        try {
            // The facade is looked up by name and built through its public no-argument
            // constructor. On a caught failure, or if the object is not a SensorFacade, the field
            // stays null and only a debug line is logged.
            Class<?> facadeClass = Class.forName("com.obvator.iast.boot.sensor.api.ObvatorSensorFacade");
            Constructor<?> constructor = facadeClass.getConstructor();
            Object sensorFacadeInstance = constructor.newInstance();
            if (sensorFacadeInstance instanceof SensorFacade) {
               sensorFacade = (SensorFacade) sensorFacadeInstance; 
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
             ObvatorLogger.debug("Error Initializing WebAppContext - while retrieving instance of Sensor Facade");
        }
    }
    
    
    private WebAppContext() {
    }

    private static boolean sensorHeaderReceived(RequestObjectWrapper req) {
        // Any one of the three headers is enough, but the aspect header counts only when its value
        // is exactly the enabled constant.
        return (ACUNETIX_ASPECT_ENABLED.equals(req.getHeader(HTTP_HDR_ACU_ASPECT))
                || req.getHeader(HTTP_HDR_ACU_SCANID) != null
                || req.getHeader(HTTP_HDR_ACU_QUERIES) != null);
    }

    private static boolean isSensorPasswordCorrect(RequestObjectWrapper req) {
        ObvatorLogger.debug("Comparing sensor password to input");
        return matchesIgnoreCase(sensorPassword, req.getHeader(HTTP_HDR_ACU_PASSWORD));
    }

    private static boolean matchesIgnoreCase(String expected, String provided) {
        if (expected == null || provided == null || expected.length() != provided.length()) {
            return false;
        }
        // Each character pair is folded through upper then lower case and XOR-ed into diff, so the
        // loop covers the whole length whatever it finds and one differing pair leaves diff
        // nonzero; Abc against aBC gives 0.
        int diff = 0;
        for (int i = 0; i < expected.length(); i++) {
            diff |= Character.toLowerCase(Character.toUpperCase(expected.charAt(i)))
                    ^ Character.toLowerCase(Character.toUpperCase(provided.charAt(i)));
        }
        return diff == 0;
    }

    private static void processAnyQueries(RequestObjectWrapper req, ServletObjectWrapper executingServlet) {

        String queries = req.getHeader(HTTP_HDR_ACU_QUERIES);
        // The mark is set before any query runs, so even a failing query leaves the request marked
        // as processed.
        req.setAttribute(QUERIES_PROCESSED, true);
        ContextObjectWrapper ctx = req.getServletContext();

        String scanId = req.getHeader(HTTP_HDR_ACU_SCANID);

        if (queries != null) {
            // Query names are separated by semicolons and matched ignoring case, so
            // "Routes;packages" runs the routes query and then the packages query; unknown names
            // are skipped.
            String[] queryArr = queries.split(ACUNETIX_ASPECT_SEPARATOR);
            for (String q : queryArr) {
                try {
                    if (ACUNETIX_ASPECT_FILELIST.equalsIgnoreCase(q)) {
                        sensorFacade.send(FileQueryEventBuilder.build(ctx, scanId));
                    } else if (ACUNETIX_ASPECT_ROUTES.equalsIgnoreCase(q)) {
                        processRoutesQuery(ctx, scanId);
                    } else if (ACUNETIX_ASPECT_ASPECTALERTS.equalsIgnoreCase(q)) {
                        sensorFacade.send(ServerQueryEventBuilder.build(ctx, executingServlet, scanId));
                    } else if (ACUNETIX_ASPECT_PACKAGES.equalsIgnoreCase(q)) {
                        sensorFacade.send(PackagesQueryEventBuilder.build(ctx, scanId));
                    }
                } catch (Exception ex) {
                    // A failure is logged for its own query, and the loop goes on with the next
                    // name.
                    ObvatorLogger.error("An error occured while processing query %s ", ex, q);
                }

            }
        }
    }

    private static void processRoutesQuery(ContextObjectWrapper ctx, String scanId) {
        RouteQueryEvent routeQuery = RouteQueryFactory.getRouteQuery(ctx, scanId);
        // An empty route list is still sent for every framework but Jersey. For Jersey with no
        // routes nothing is sent, and nothing is sent when no route handler exists.
        if (routeQuery != null && (routeQuery.hasRoutes() || !routeQuery.getFramework().equals(FrameworkType.JERSEY))) {
            sensorFacade.send(routeQuery);
        }
    }

    public static void handleRequest(RequestObjectWrapper req) {
        handleRequest(req, null);
    }

    public static void handleRequest(RequestObjectWrapper req, ServletObjectWrapper executingServlet) {

        if (req.getAttribute(QUERIES_PROCESSED) != null) {
            return;
        }

        ObvatorLogger.debug("handleRequest -> %s", req.getURLFromRequest());

        try {
            if (sensorHeaderReceived(req)) {
                // Only a matching password enables transmission; a request with sensor headers but
                // a wrong or missing password disables it again.
                if (isSensorPasswordCorrect(req)) {

                    if (!sensorFacade.isSensorTxEnabled()) {
                        sensorFacade.enableSensorTx();
                    }
                    processAnyQueries(req, executingServlet);

                } else {
                    // Wrong credentials - disable any handlers
                    sensorFacade.disableSensorTx();
                    ObvatorLogger.debug("Wrong Credentials - wont process any queries");
                }
            } else {
                ObvatorLogger.debug("Headers not sent with request");
            }

        } catch (Throwable t) {
            // Errors thrown inside the try do not reach the caller; they are only logged at debug
            // level.
            ObvatorLogger.debug("Catch all error section: Unhandled error detected with message %s", t, t.getMessage());
        }

    }

}
