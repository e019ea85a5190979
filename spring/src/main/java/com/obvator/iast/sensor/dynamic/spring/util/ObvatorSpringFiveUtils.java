/*
 * Adapts the shared ObvatorSpringUtils base to Spring's WebApplicationContext. It supplies a type
 * check and the servlet-context attribute name under which Spring stores the root web context.
 */
package com.obvator.iast.sensor.dynamic.spring.util;

import com.obvator.iast.sensor.spring.util.ObvatorSpringUtils;

import org.springframework.web.context.WebApplicationContext;

/**
 *
 * Implements ObvatorSpringUtils abstract class for Spring's {@link WebApplicationContext}
 *
 * @see com.obvator.iast.sensor.spring.util.ObvatorSpringUtils
 */

public class ObvatorSpringFiveUtils extends ObvatorSpringUtils<WebApplicationContext> {
    @Override
    public boolean isInstanceTypeValid(Object obj) {
        // Rejects null as well, since instanceof is false for null.
        return obj instanceof WebApplicationContext;
    }

    @Override
    public String getRootWebAppContextAttribute() {
        return WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE;
    }
}
