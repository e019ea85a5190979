/*
 * Byte Buddy entry advice, called rather than inlined, for a method on a Jakarta JSP page whose
 * first argument is the HTTP request. It wraps both the request and the executing page and hands
 * them to WebAppContext before the page's method runs.
 */
package com.obvator.iast.sensor.advice;

import com.obvator.iast.sensor.servlet.RequestObjectWrapper;
import com.obvator.iast.sensor.servlet.ServletObjectWrapper;
import com.obvator.iast.sensor.servlet.WebAppContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.HttpJspPage;

import net.bytebuddy.asm.Advice;

public class JakartaJspPageServiceAdvice {

    @Advice.OnMethodEnter(inline=false)
    public static void invokeBeforeEnterMethod(@Advice.Origin("#t") String callingType,
                                               @Advice.Argument(0) HttpServletRequest request,
                                               @Advice.This HttpJspPage executingServlet){
        WebAppContext.handleRequest(new RequestObjectWrapper(request), new ServletObjectWrapper(executingServlet));
    }
}
