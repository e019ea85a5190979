/*
 * Byte Buddy entry advice, called rather than inlined, for a method whose first argument is a
 * javax servlet request. Only HTTP requests are wrapped and passed to WebAppContext; any other
 * request type is just logged at debug level.
 */
package com.obvator.iast.sensor.advice;

import com.obvator.iast.boot.sensor.util.ObvatorLogger;
import com.obvator.iast.sensor.servlet.RequestObjectWrapper;
import com.obvator.iast.sensor.servlet.WebAppContext;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import net.bytebuddy.asm.Advice;

public class JavaxFilterAdvice {

    @Advice.OnMethodEnter(inline = false)
    public static void invokeBeforeEnterMethod(@Advice.Origin("#t") String callingType,
                                               @Advice.Argument(0) ServletRequest request){
        ObvatorLogger.debug("Filter Advice");
        if(request instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest)request;
            // Only the request is passed here, with no servlet wrapper, unlike the service and JSP
            // advices.
            WebAppContext.handleRequest(new RequestObjectWrapper(httpRequest));
        } else {
            ObvatorLogger.debug("Filter Advice  - Servlet Request no further processing");
        }
    }

}
