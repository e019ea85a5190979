package com.obvator.iast.sensor.enums;

/**
 * The servlet API namespace of a context: javax.servlet or jakarta.servlet.
 */
public enum JavaApiType {
    JAVAX, JAKARTA, UNKNOWN
}
