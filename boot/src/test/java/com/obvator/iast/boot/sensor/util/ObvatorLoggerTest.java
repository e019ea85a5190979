/*
 * Moving the logger onto a fresh LogManager that lacks the sensor logger must not throw, and
 * logging must go on after the move.
 */
package com.obvator.iast.boot.sensor.util;

import java.util.logging.LogManager;

import org.junit.jupiter.api.Test;

class ObvatorLoggerTest {

    @Test
    void aLogManagerWithoutTheSensorLoggerGetsOneAndLoggingGoesOn() {
        ObvatorLogger.initLogger(LogManager.getLogManager());
        ObvatorLogger.changeLogger(new LogManager() { });
        ObvatorLogger.info("logged after the change");
    }
}
