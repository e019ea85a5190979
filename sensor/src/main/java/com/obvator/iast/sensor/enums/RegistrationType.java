package com.obvator.iast.sensor.enums;

/**
 * What a servlet context registration registers.
 */
public enum RegistrationType {
    SERVLET, FILTER
}
