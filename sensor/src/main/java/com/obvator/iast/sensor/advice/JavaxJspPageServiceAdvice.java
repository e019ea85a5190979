/*
 * Byte Buddy entry advice, called rather than inlined, for a method on a javax JSP page whose
 * first argument is the HTTP request. It wraps the request and the executing page and hands both
 * to WebAppContext.
 */
package com.obvator.iast.sensor.advice;

import com.obvator.iast.sensor.servlet.RequestObjectWrapper;
import com.obvator.iast.sensor.servlet.ServletObjectWrapper;
import com.obvator.iast.sensor.servlet.WebAppContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.HttpJspPage;

import net.bytebuddy.asm.Advice;

public class JavaxJspPageServiceAdvice {

    @Advice.OnMethodEnter(inline=false)
    public static void invokeBeforeEnterMethod(@Advice.Argument(0) HttpServletRequest request,
                                               @Advice.This HttpJspPage executingServlet){

        WebAppContext.handleRequest(new RequestObjectWrapper(request), new ServletObjectWrapper(executingServlet));
    }
}
