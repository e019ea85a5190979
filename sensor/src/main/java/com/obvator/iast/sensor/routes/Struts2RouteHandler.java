package com.obvator.iast.sensor.routes;

import com.obvator.iast.sensor.enums.FrameworkType;
import com.obvator.iast.sensor.enums.HttpMethod;
import com.obvator.iast.sensor.events.Route;
import com.obvator.iast.sensor.servlet.ContextObjectUtils;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;
import com.opensymphony.xwork2.config.Configuration;
import com.opensymphony.xwork2.config.ConfigurationManager;
import com.opensymphony.xwork2.config.RuntimeConfiguration;
import com.opensymphony.xwork2.config.entities.ActionConfig;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.struts2.dispatcher.Dispatcher;
import org.apache.struts2.dispatcher.mapper.ActionMapper;
import org.apache.struts2.dispatcher.mapper.ActionMapping;
import org.apache.struts2.dispatcher.mapper.DefaultActionMapper;

/**
 * A {@link RouteHandler} designed for handling routes in Apache Struts2-based web applications.
 * <p>
 * This class is a subclass of {@link AbstractRouteHandler} and specializes in retrieving routes for Apache Struts2 applications.
 * </p>
 */
class Struts2RouteHandler extends AbstractRouteHandler {

    @Override
    public Collection<Route> getRoutes(final ContextObjectWrapper context) {
        Set<Route> routes = new HashSet<>();

        Dispatcher dispatcher = Dispatcher.getInstance();
        if (dispatcher == null) {
            // No dispatcher yet: create and register one for this application
            Object contextObject = context.getContextObject();
            // Dispatcher takes a javax ServletContext, so a Jakarta context yields no Struts
            // routes.
            if (!(contextObject instanceof ServletContext)) {
                return Collections.emptyList();
            }

            // These are the init parameters of the registered Struts prepare-and-execute filter,
            // or an empty map if no such filter is registered.
            Map<String, String> initParams = ContextObjectUtils.getInitParamsFromRegistrationByClass(context,
                    "org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter");

            dispatcher = new Dispatcher((ServletContext) contextObject, initParams);
            dispatcher.init();
            // The dispatcher is registered as the shared instance so later calls reuse it instead
            // of initialising another one.
            Dispatcher.setInstance(dispatcher);
        }

        ConfigurationManager configManager = dispatcher.getConfigurationManager();
        Configuration configuration = configManager.getConfiguration();
        RuntimeConfiguration runtimeConfig = configuration.getRuntimeConfiguration();
        Map<String, Map<String, ActionConfig>> allConfigs = runtimeConfig.getActionConfigs();
        // URIs come from the configured mapper, so a custom mapper shapes them its own way.
        ActionMapper actionMapper = dispatcher.getContainer().getInstance(ActionMapper.class);

        for (Map.Entry<String, Map<String, ActionConfig>> entry : allConfigs.entrySet()) {
            String namespace = entry.getKey();
            Map<String, ActionConfig> actionMap = entry.getValue();
            for (ActionConfig actionConfig : actionMap.values()) {
                ActionMapping mapping = new ActionMapping(actionConfig.getName(), namespace, actionConfig.getMethodName(),
                        convertToActionMappingParams(actionConfig.getParams()));

                String uri = actionMapper.getUriFromActionMapping(mapping);
                if (actionMapper instanceof DefaultActionMapper &&
                        !isAllowDynamicMethodCalls((DefaultActionMapper) actionMapper)) {
                    // With dynamic method calls off, the '!method' part is stripped, e.g.
                    // /ns/save!execute becomes /ns/save.
                    uri = uri.replaceFirst("!" + actionConfig.getMethodName(), "");
                }

                // cleanup
                if (uri.contains(".action")) {
                    // Every occurrence is removed, e.g. /ns/list.action becomes /ns/list.
                    uri = uri.replace(".action", "");
                }

                if (uri.contains("//")) {
                    // This is a single pass, so '///' becomes '//', not '/'.
                    uri = uri.replace("//", "/");
                }

                String correctedUri = uri.startsWith("/") ? uri : "/" + uri;
                // Each URI is reported for both GET and POST. The set collapses duplicates when
                // two actions yield the same URI.
                routes.add(new Route(HttpMethod.GET, correctedUri));
                routes.add(new Route(HttpMethod.POST, correctedUri));
            }
        }

        return routes;
    }

    /**
     * Converts a map of action configuration parameters with String values to a map with Object values.
     *
     * @param actionConfigParams the action configuration parameters with String values
     * @return a map with Object values holding the same entries
     */
    private Map<String, Object> convertToActionMappingParams(
            final Map<String, String> actionConfigParams) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, String> param : actionConfigParams.entrySet()) {
            result.put(param.getKey(), param.getValue());
        }
        return result;
    }

    /**
     * Checks if a {@link DefaultActionMapper} allows dynamic method calls.
     * <p>
     * This method uses reflection to determine whether the provided {@link DefaultActionMapper} allows dynamic method calls.
     * </p>
     *
     * @param actionMapper the action mapper to check
     * @return {@code true} if the action mapper allows dynamic method calls, {@code false} otherwise
     */
    private boolean isAllowDynamicMethodCalls(final DefaultActionMapper actionMapper) {
        // This runs as a privileged action so that, under a security manager, the reflective
        // access is checked against this code's permissions rather than its callers'.
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {

            @Override
            public Boolean run() {
                Class<?> mapper = actionMapper.getClass();
                // The loop walks up to DefaultActionMapper itself, because getDeclaredField only
                // sees fields declared on that exact class. It ends because the argument is a
                // DefaultActionMapper.
                while (!mapper.equals(DefaultActionMapper.class)) {
                    mapper = mapper.getSuperclass();
                }
                try {
                    Field dynamicMethodCallsField = mapper.getDeclaredField("allowDynamicMethodCalls");
                    dynamicMethodCallsField.setAccessible(true);
                    return dynamicMethodCallsField.getBoolean(actionMapper);
                } catch (Exception e) {
                    // Any reflection failure counts as not allowed, so the '!method' part gets
                    // stripped.
                    return false;
                }
            }
        });
    }

    @Override
    public FrameworkType getFrameworkType() {
        return FrameworkType.STRUTS2;
    }
}
