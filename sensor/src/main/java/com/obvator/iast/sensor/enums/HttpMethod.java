package com.obvator.iast.sensor.enums;

import java.util.EnumSet;
import java.util.Set;

/**
 * HTTP methods of a route, named as the JAX-RS annotations and Spring's RequestMethod name them.
 * ALL stands for a route that takes any method.
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE, PATCH, ALL;

    /**
     * Every method a request can carry, ALL left out.
     */
    public static Set<HttpMethod> getAllMethods() {
        return EnumSet.range(GET, PATCH);
    }
}
