/*
 * Byte Buddy entry advice, called rather than inlined, for a method on a Jakarta HttpServlet whose
 * first argument is the HTTP request. It wraps the request and the servlet and hands both to
 * WebAppContext.handleRequest.
 */
package com.obvator.iast.sensor.advice;

import com.obvator.iast.sensor.servlet.RequestObjectWrapper;
import com.obvator.iast.sensor.servlet.ServletObjectWrapper;
import com.obvator.iast.sensor.servlet.WebAppContext;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;

import net.bytebuddy.asm.Advice;

public class JakartaServiceAdvice {

    @Advice.OnMethodEnter(inline = false)
    public static void invokeBeforeEnterMethod(@Advice.Argument(0) HttpServletRequest request,
                                               @Advice.This HttpServlet executingServlet){
        WebAppContext.handleRequest(new RequestObjectWrapper(request), new ServletObjectWrapper(executingServlet));
    }
}
