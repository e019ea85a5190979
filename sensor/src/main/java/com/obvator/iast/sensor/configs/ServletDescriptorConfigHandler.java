/*
 * Gathers servlet misconfiguration keys from three sources and lists the routes and static files a
 * web application exposes. processDeploymentDescriptorConfigs merges findings from the servlet's
 * method constraints, from every XML deployment descriptor below the real root, and from the
 * context's session tracking modes. Each descriptor is parsed as a DOM and checked for a missing
 * error page, HTTP method constraints and a session timeout over 30 minutes.
 * getWebApplicationFileList walks the root recursively and turns file paths outside the metadata
 * folders into context-relative URLs. The handler holds no state and is used through one eager
 * instance.
 */
package com.obvator.iast.sensor.configs;

import com.obvator.iast.boot.sensor.util.ObvatorLogger;
import com.obvator.iast.boot.sensor.util.SensorConstants;
import com.obvator.iast.sensor.events.Route;
import com.obvator.iast.sensor.servlet.ContextObjectUtils;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;
import com.obvator.iast.sensor.servlet.ServletObjectWrapper;
import com.obvator.iast.sensor.util.AcuSensorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class ServletDescriptorConfigHandler {

    /**
     * Relative path of the descriptor. It is quoted and prefixed with .* so it matches as literal
     * text at the end of any longer path.
     */
    private static final String MAPPINGS_FILE = SensorConstants.WEB_INF + File.separator + SensorConstants.SERVLET_DEPLOYMENT_DESCRIPTOR_FILE;
    private static final String XPATH_HTTP_METHOD_CONSTRAINT = "/web-app/security-constraint/web-resource-collection/http-method";
    private static final String XPATH_SESSION_TIMEOUT = "/web-app/session-config/session-timeout";
    private static final String XPATH_ERROR_PAGE = "/web-app/error-page";
    private static final String MISCONFIG_VERB_TAMPERING = "verb_tampering_misconfigured_security_constraint";
    private static final String MISCONFIG_LONG_TIMEOUT = "long_session_timeout";
    private static final String MISCONFIG_MISSING_ERROR_PAGE = "custom_error_page_not_configured";
    private static final String MISCONFIG_URL_SESSION_TRACKING = "session_tracking_mode_url";
    private static final String WRONG_XPATH_ERROR = "Wrong XPath for deployment descriptor - error: %s";
    /**
     * Compared with the session-timeout value, which is in minutes: 30 passes and 31 is reported.
     */
    private static final int MAX_SESSION_TIMEOUT_IN_MINUTES = 30;
    private static final ServletDescriptorConfigHandler INSTANCE = new ServletDescriptorConfigHandler();

    private ServletDescriptorConfigHandler(){}

    public static ServletDescriptorConfigHandler getInstance(){
        return INSTANCE;
    }

    public Set<String> processDeploymentDescriptorConfigs(ContextObjectWrapper ctx, ServletObjectWrapper servlet){
        Set<String> joinedConfigIssues = new HashSet<>();
        try {
            // A null servlet skips the annotation check instead of failing. The merge runs only
            // after all three sources finish, so an exception in any of them returns an empty set.
            Set<String> annotationConfigIssues = servlet != null? processServletAnnotations(servlet) : new HashSet<String>();
            Set<String> xmlConfigIssues = processXmlDeploymentDescriptor(ctx);
            Set<String> servletContextIssues = processServletContext(ctx);
            joinedConfigIssues.addAll(annotationConfigIssues);
            joinedConfigIssues.addAll(xmlConfigIssues);
            joinedConfigIssues.addAll(servletContextIssues);

        }catch(Exception ex){
            ObvatorLogger.debug("Error while processing configs %s", ex.getMessage());
        }
        return joinedConfigIssues;
    }

    private Set<String> processServletContext(ContextObjectWrapper ctx) {
        // A context that uses URL session tracking yields just this key. The singleton and empty
        // sets are immutable but are only read by the caller's addAll.
        if(ctx.usesTrackingMode("URL")){
            return Collections.singleton(MISCONFIG_URL_SESSION_TRACKING);
        }else {
            return Collections.emptySet();
        }
    }

    private Set<String> processServletAnnotations(ServletObjectWrapper servlet) {
        // Servlet method constraints share the verb tampering key with XML http-method entries, so
        // both sources yield one entry after the merge.
        if(servlet.hasMethodConstraints()){
            return Collections.singleton(MISCONFIG_VERB_TAMPERING);
        }else {
            return Collections.emptySet();
        }
    }

    private Set<String> processXmlDeploymentDescriptor(ContextObjectWrapper ctx) {
        Set<String> configurationVulnerabilityKeys = new HashSet<>();
        String basePath = ctx.getRealPath("/");

        boolean deploymentDescriptorFound = false;
        //Find deployment descriptor files
        List<File> deploymentDescriptorFiles = getDeploymentDescriptorFile(basePath);

        // Each file is parsed with a fresh factory and adds to the shared set. A file that fails
        // to parse is logged, and the loop moves on.
        for(File descriptor : deploymentDescriptorFiles){
            try (FileInputStream descriptorStream = new FileInputStream(descriptor)) {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities or DTDs
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(descriptorStream);

                checkForMissingErrorPage(doc, configurationVulnerabilityKeys);
                checkForVerbTampering(doc, configurationVulnerabilityKeys);
                checkForLongSessionTimeout(doc, configurationVulnerabilityKeys);
            } catch (ParserConfigurationException | SAXException | IOException e) {
                ObvatorLogger.debug("processAnyQueries(): Failed to parse Xml Deployment Descriptor with error %s", e.getMessage());
            }
            // The flag is set after every attempt, even a failed parse, so an unreadable
            // descriptor still counts as found and does not trigger the missing error page key.
            deploymentDescriptorFound = true;
        }

        //If missing deployment descriptor
        if(!deploymentDescriptorFound){
            ObvatorLogger.debug("Unable to find xml Deployment Descriptor");
            // With no descriptor at all, no error page is configured in XML, so the missing error
            // page key is reported.
            configurationVulnerabilityKeys.add(MISCONFIG_MISSING_ERROR_PAGE);
        }

        return configurationVulnerabilityKeys;
    }

    private void checkForMissingErrorPage(Document doc, Set<String> configurationVulnerabilityKeys) {
        XPath xPathErrorPage = XPathFactory.newInstance().newXPath();
        NodeList nodesErrorPage = null;
        try {
            nodesErrorPage = (NodeList) xPathErrorPage.evaluate(XPATH_ERROR_PAGE, doc.getDocumentElement(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            ObvatorLogger.debug(WRONG_XPATH_ERROR, e.getMessage());
        }
        // The key is reported only when evaluation succeeds with an empty result; an XPath error
        // leaves the list null and reports nothing. Because the path is absolute, only error-page
        // children of a web-app root element count.
        if (nodesErrorPage != null && nodesErrorPage.getLength() == 0)        {
            configurationVulnerabilityKeys.add(MISCONFIG_MISSING_ERROR_PAGE);
        }
    }

    private void checkForVerbTampering(Document doc, Set<String> configurationVulnerabilityKeys) {
        XPath xPathMethodConstraint = XPathFactory.newInstance().newXPath();
        NodeList nodesMethodConstraint = null;
        try {
            nodesMethodConstraint = (NodeList) xPathMethodConstraint.evaluate(XPATH_HTTP_METHOD_CONSTRAINT, doc.getDocumentElement(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            ObvatorLogger.debug(WRONG_XPATH_ERROR, e.getMessage());
        }
        // Any http-method entry under a security constraint's web-resource-collection adds the
        // key, whatever method it names.
        if (nodesMethodConstraint != null && nodesMethodConstraint.getLength() > 0) {
            configurationVulnerabilityKeys.add(MISCONFIG_VERB_TAMPERING);
        }
    }

    private void checkForLongSessionTimeout(Document doc, Set<String> configurationVulnerabilityKeys) {
        XPath xPathSessionTimeout = XPathFactory.newInstance().newXPath();
        Node nodeSessionTimeout = null;
        try {
            // XPathConstants.NODE returns only the first matching session-timeout in document
            // order, or null when none exists.
            nodeSessionTimeout = (Node) xPathSessionTimeout.evaluate(XPATH_SESSION_TIMEOUT, doc.getDocumentElement(), XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            ObvatorLogger.debug(WRONG_XPATH_ERROR, e.getMessage());
        }
        if (nodeSessionTimeout != null) {
            String sessionTimeoutNodeContent = nodeSessionTimeout.getTextContent();
            int sessionTimeout;
            try {
                // The text is trimmed before parsing: " 45 " gives 45 and adds the key, while 20
                // or -1 add nothing. Non-numeric text is logged and the check ends.
                sessionTimeout = Integer.parseInt(sessionTimeoutNodeContent.trim());
            }
            catch (NumberFormatException nfe) {
                ObvatorLogger.debug("Session Timeout is not a number - error: %s", nfe.getMessage());
                return;
            }
            if (sessionTimeout > MAX_SESSION_TIMEOUT_IN_MINUTES) {
                configurationVulnerabilityKeys.add(MISCONFIG_LONG_TIMEOUT);
            }
        }

    }

    public Collection<Route> getWebApplicationRoutes(ContextObjectWrapper ctx) {
        return ContextObjectUtils.getServletRoutes(ctx);
    }

    public Collection<String> getWebApplicationFileList(ContextObjectWrapper ctx) {
        String basePath = ctx.getRealPath("/");
        List<String> filesFound = new ArrayList<>();
        List<String> discoverableFiles = new ArrayList<>();
        // Example: with basePath /srv/app, the file /srv/app/css/site.css is collected as
        // /css/site.css.
        getFileList(basePath, basePath, filesFound);
        for (String fileFound : filesFound) {
            // Paths under META_INF, WEB_INF or the Spring Boot folder are dropped. The checks at
            // offset 1 catch such paths when a one-character leading separator comes first.
            if (fileFound.startsWith(SensorConstants.META_INF) ||
                    fileFound.startsWith(SensorConstants.META_INF, 1) ||
                    fileFound.startsWith(SensorConstants.WEB_INF) ||
                    fileFound.startsWith(SensorConstants.WEB_INF, 1) ||
                    fileFound.startsWith(SensorConstants.SPRING_BOOT_FOLDER) ||
                    fileFound.startsWith(SensorConstants.SPRING_BOOT_FOLDER, 1)) {
                continue;
            }
            if (fileFound.startsWith(File.separator)) {
                fileFound = fileFound.substring(File.separator.length());
            }

            fileFound = fileFound.replace(File.separator, "/");
            // Example: css/site.css with context path /shop becomes //shop/css/site.css, and the
            // next step collapses it to /shop/css/site.css. An empty context path gives
            // /css/site.css.
            fileFound = "/" + ctx.getContextPath() + "/" + fileFound;
            fileFound = fileFound.replace("//", "/");
            discoverableFiles.add(fileFound);
        }
        return discoverableFiles;
    }

    /**
     * Recurses into each subdirectory and adds only non-directory entries. listFiles returns null
     * for a path it cannot list, which ends that branch. Every occurrence of startdir is removed
     * from each stored path, leaving it relative to the root.
     */
    private static void getFileList(String dir, String startdir, List<String> files) {
        File directory = new File(dir);

        // get all the files from a directory
        File[] myfiles = directory.listFiles();
        if (myfiles != null) {
            for (File f : myfiles) {
                if (f.isDirectory()) {
                    getFileList(f.toString(), startdir, files);
                } else {
                    files.add(f.toString().replace(startdir, ""));
                }
            }
        }
    }

    /**
     * If no file matches, processXmlDeploymentDescriptor reports the missing error page key.
     */
    private static List<File> getDeploymentDescriptorFile(String dir) {
        return AcuSensorUtils.getFileListInDir(dir, ".*" + Pattern.quote(MAPPINGS_FILE));
    }

}
