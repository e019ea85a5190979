/*
 * Finds server-config.wsdd files under SensorConstants.WEB_INF below the web application's real
 * root. It reports axis_enable_list_query when a parameter named axis.enableListQuery has value
 * true, and axis_dev_mode when axis.development.system does. Each file is parsed as a DOM with
 * external entities and external DTD loading turned off. Both XPath checks write to one result
 * set, so a key appears once however many files or nodes match. The handler keeps no state and is
 * reached through one eagerly built instance.
 */
package com.obvator.iast.sensor.configs;

import com.obvator.iast.boot.sensor.util.ObvatorLogger;
import com.obvator.iast.boot.sensor.util.SensorConstants;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;
import com.obvator.iast.sensor.util.AcuSensorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Axis1DeploymentDescriptorHandler {
    /**
     * getDeploymentDescriptorFile quotes this path and prefixes it with .*, so the path is matched
     * as literal text after any prefix.
     */
    private static final String DEPLOYMENT_DESCRIPTOR_FILE = SensorConstants.WEB_INF + File.separator + "server-config.wsdd";
    /**
     * The leading // selects parameter elements at any depth in the document, not only children of
     * the root.
     */
    private static final String XPATH_AXIS_LIST_QUERY = "//parameter[@name='axis.enableListQuery']";
    private static final String XPATH_AXIS_DEV_MODE = "//parameter[@name='axis.development.system']";
    private static final String MISCONFIG_AXIS_LIST_QUERY = "axis_enable_list_query";
    private static final String MISCONFIG_AXIS_DEV_MODE = "axis_dev_mode";

    private static final Axis1DeploymentDescriptorHandler INSTANCE = new Axis1DeploymentDescriptorHandler();

    private Axis1DeploymentDescriptorHandler(){}

    public static Axis1DeploymentDescriptorHandler getInstance(){
        return INSTANCE;
    }

    public Set<String> processWsddDeploymentDescriptor(ContextObjectWrapper ctx){
        Set<String> configurationVulnerabilityKeys = new HashSet<>();
        String basePath = ctx.getRealPath("/");
        List<File> deploymentDescriptorFiles = getDeploymentDescriptorFile(basePath);
        for (File descriptor : deploymentDescriptorFiles) {
            // try-with-resources closes each stream even when parsing fails. A parse or IO failure
            // on one file is logged and the loop moves on to the next file.
            try (FileInputStream descriptorStream = new FileInputStream(descriptor)) {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities or DTDs
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(descriptorStream);
                // Both checks run on the same parsed document and add to the same set.
                checkForAxisMisconfig(doc, configurationVulnerabilityKeys, XPATH_AXIS_LIST_QUERY, MISCONFIG_AXIS_LIST_QUERY);
                checkForAxisMisconfig(doc, configurationVulnerabilityKeys, XPATH_AXIS_DEV_MODE, MISCONFIG_AXIS_DEV_MODE);
            } catch (ParserConfigurationException | SAXException | IOException e) {
                ObvatorLogger.debug("processAnyQueries(): Failed to parse mappings file with error %s", e.getMessage());
            }
        }
        return configurationVulnerabilityKeys;
    }

    /**
     * An XPath error leaves the node list null, and nothing is added. A matching node adds the key
     * when its value attribute equals true ignoring case: value="TRUE" adds it, while value="yes"
     * or a missing value attribute does not.
     */
    private void checkForAxisMisconfig(Document doc, Set<String> configurationVulnerabilityKeys, String misconfigXPath, String misconfigKey){
        // A new XPath object is created for each check rather than shared.
        XPath xPathMisconfig = XPathFactory.newInstance().newXPath();
        NodeList nodesMisconfig = null;
        try {
            nodesMisconfig = (NodeList) xPathMisconfig.evaluate(misconfigXPath, doc.getDocumentElement(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            ObvatorLogger.debug("Wrong XPath for deployment descriptor - error:%s", e.getMessage());
        }
        if (nodesMisconfig != null && nodesMisconfig.getLength() > 0) {
            for(int index = 0;index< nodesMisconfig.getLength();index++){
                Node item = nodesMisconfig.item(index);
                NamedNodeMap attributes = item.getAttributes();
                if(attributes != null){
                    Node valueAttributeNode = attributes.getNamedItem("value");
                    if(valueAttributeNode != null && valueAttributeNode.getTextContent() != null) {
                        String nodeTextContent = valueAttributeNode.getTextContent();
                        if(nodeTextContent.equalsIgnoreCase("true")){
                            configurationVulnerabilityKeys.add(misconfigKey);
                        }
                    }
                }

            }
        }
    }

    /**
     * If the utility finds no files, processWsddDeploymentDescriptor returns an empty set.
     */
    private static List<File> getDeploymentDescriptorFile(String dir) {
        return AcuSensorUtils.getFileListInDir(dir, ".*" + Pattern.quote(DEPLOYMENT_DESCRIPTOR_FILE));
    }


}
