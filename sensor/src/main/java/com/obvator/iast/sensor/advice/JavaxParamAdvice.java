/*
 * On entry to a javax request's parameter lookup, sends a ParameterEvent with the calling type,
 * the parameter name and a method label. Tracing each case, the label is only ever GET or POST.
 */
package com.obvator.iast.sensor.advice;

import com.obvator.iast.boot.sensor.reflect.SourceLocation;
import com.obvator.iast.sensor.events.ParameterEvent;
import com.obvator.iast.sensor.servlet.WebAppContext;

import javax.servlet.http.HttpServletRequest;

import net.bytebuddy.asm.Advice;

public class JavaxParamAdvice {

    @Advice.OnMethodEnter(inline = false)
    public static void invokeBeforeEnterMethod(@Advice.Origin("#t") String callingType,
                                               @Advice.Argument(0) String parameterName,
                                               @Advice.This HttpServletRequest request) {

        // A null method counts as POST; otherwise upper-casing lets "get" match the GET case.
        String httpMethod = (request.getMethod() == null)? "POST" : request.getMethod().toUpperCase();

        switch (httpMethod) {
            case "GET":
                break;
            case "POST":
                // if a GET param is converted on POST call it GET
                String queryStr = request.getQueryString();
                // The leading "&" anchors the match: for query "id=1&xid=2", name "id" finds
                // "&id=" and becomes GET, while name "d" finds no "&d=" and stays POST.
                if (queryStr != null && ("&" + queryStr).contains("&" + parameterName + "=")) {
                    httpMethod = "GET";
                }
                break;
            // PUT and any other method are labelled POST.
            case "PUT":
            default:
                httpMethod = "POST";
        }

        ParameterEvent event =
                new ParameterEvent(SourceLocation.build(callingType), httpMethod, parameterName);

        WebAppContext.sensorFacade.send(event);
    }
}
