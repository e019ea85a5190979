/*
 * Contract for turning event transmission on and off and for submitting a single event.
 */
package com.obvator.iast.boot.sensor.api;

import com.obvator.iast.boot.sensor.events.Event;

public interface SensorFacade {

    public void enableSensorTx();

    public void disableSensorTx();

    public boolean isSensorTxEnabled();

    public boolean send(Event event);
}
