/*
 * Collects configuration issue keys from the servlet descriptor handler and the Axis 1 WSDD
 * handler. When the Spring dispatcher class is on the class path, it also collects keys from the
 * Spring configuration handler for the detected Spring version. All the keys are sent as one
 * aspectalerts answer.
 */
package com.obvator.iast.sensor.events;

import com.obvator.iast.sensor.SpringHandlerFactory;
import com.obvator.iast.sensor.configs.Axis1DeploymentDescriptorHandler;
import com.obvator.iast.sensor.configs.ServletDescriptorConfigHandler;
import com.obvator.iast.sensor.configs.SpringConfigHandler;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;
import com.obvator.iast.sensor.servlet.ServletObjectWrapper;
import com.obvator.iast.sensor.servlet.WebAppContext;
import com.obvator.iast.sensor.util.FrameworkDetector;

import java.util.Set;
import java.util.TreeSet;

/**
 * Builds the answer to the aspectalerts query: the keys of the configuration issues that the
 * deployment descriptors, the servlet and, in a Spring application, the Spring settings show.
 */
public class ServerQueryEventBuilder {

    private ServerQueryEventBuilder() {
    }

    public static QueryEvent build(final ContextObjectWrapper ctx, final ServletObjectWrapper servlet,
            final String scanId) {
        // A TreeSet merges keys reported by several handlers into one entry and sends them sorted,
        // so keys B, A and A come out as A, B.
        final Set<String> keys = new TreeSet<String>();
        keys.addAll(ServletDescriptorConfigHandler.getInstance().processDeploymentDescriptorConfigs(ctx, servlet));
        keys.addAll(Axis1DeploymentDescriptorHandler.getInstance().processWsddDeploymentDescriptor(ctx));
        if (FrameworkDetector.isSpring()) {
            final SpringConfigHandler handler =
                    SpringHandlerFactory.getSpringConfigHandler(FrameworkDetector.detectRoutingFramework());
            // The Spring factory may have no handler for the detected version, and the Spring
            // checks are then left out.
            if (handler != null) {
                keys.addAll(handler.processSpringConfigs(ctx));
            }
        }
        return new QueryEvent(WebAppContext.ACUNETIX_ASPECT_ASPECTALERTS, keys, scanId);
    }
}
