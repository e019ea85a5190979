/*
 * On entry to a Jakarta request's parameter lookup, sends a ParameterEvent with the calling type,
 * the parameter name and a method label. Tracing each case, the label is only ever GET or POST.
 */
package com.obvator.iast.sensor.advice;

import com.obvator.iast.boot.sensor.reflect.SourceLocation;
import com.obvator.iast.sensor.events.ParameterEvent;
import com.obvator.iast.sensor.servlet.WebAppContext;

import jakarta.servlet.http.HttpServletRequest;

import net.bytebuddy.asm.Advice;

public class JakartaParamAdvice {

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
                // Prefixing "&" anchors the match to a pair start: for query "id=1&xid=2", name
                // "id" finds "&id=" and becomes GET, while name "d" finds no "&d=" and stays POST.
                String queryStr = request.getQueryString();
                // A POST whose query string holds a "name=" pair is labelled GET, so parameters
                // from the URL keep that label.
                if (queryStr != null && ("&" + queryStr).contains("&" + parameterName + "=")) {
                    httpMethod = "GET";
                }
                break;
            case "PUT":
            // PUT and every other method are labelled POST.
            default:
                httpMethod = "POST";
        }

        ParameterEvent event =
                new ParameterEvent(SourceLocation.build(callingType), httpMethod, parameterName);

        WebAppContext.sensorFacade.send(event);
    }
}
