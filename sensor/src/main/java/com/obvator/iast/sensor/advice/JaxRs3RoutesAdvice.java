/*
 * Byte Buddy entry advice that registers the executing Jakarta JAX-RS Application instance with
 * the shared JerseyRouteInspector.
 */
package com.obvator.iast.sensor.advice;

import com.obvator.iast.sensor.routes.JerseyRouteInspector;

import jakarta.ws.rs.core.Application;

import net.bytebuddy.asm.Advice;

public class JaxRs3RoutesAdvice {

    @Advice.OnMethodEnter(inline=false)
    public static void invokeBeforeEnterMethod(@Advice.This Application app){
        JerseyRouteInspector.getInstance().registerApplication(app);
    }
}
