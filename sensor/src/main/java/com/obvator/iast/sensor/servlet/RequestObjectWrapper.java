/*
 * Wraps one HTTP request from either the javax or the jakarta servlet API and forwards each
 * accessor to whichever is present, so callers need not know which API the container uses. Each
 * constructor sets only its own field. Every method tests the javax field first and otherwise uses
 * the jakarta one.
 */
package com.obvator.iast.sensor.servlet;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class RequestObjectWrapper {

    HttpServletRequest oldRequest = null;
    jakarta.servlet.http.HttpServletRequest newRequest = null;

    public RequestObjectWrapper(final HttpServletRequest req) {
        this.oldRequest = req;
    }

    public RequestObjectWrapper(final jakarta.servlet.http.HttpServletRequest req) {
        this.newRequest = req;
    }


    private StringBuffer getRequestURL() {
        return oldRequest != null ? oldRequest.getRequestURL() : newRequest.getRequestURL();
    }

    public String getQueryString() {
        return oldRequest != null ? oldRequest.getQueryString() : newRequest.getQueryString();
    }

    /**
     * Appends "?" and the query string to the request URL when a query is present. For example, a
     * URL ending in /items with query id=7 becomes one ending in /items?id=7. Any exception
     * returns "<error>" instead of propagating.
     */
    public String getURLFromRequest() {
        try {
            StringBuffer requestURL = getRequestURL();
            String queryString = getQueryString();
            if (queryString != null) {
                // Appends directly to the buffer that getRequestURL returned.
                requestURL.append('?').append(queryString);
            }
            return requestURL.toString();
        } catch (Exception e) {
            return "<error>";
        }
    }

    public String getHeader(String name) {
        return oldRequest != null ? oldRequest.getHeader(name) : newRequest.getHeader(name);
    }

    public Enumeration<String> getHeaderNames() {
        return oldRequest != null ? oldRequest.getHeaderNames() : newRequest.getHeaderNames();
    }

    public Object getAttribute(String name) {
        return oldRequest != null ? oldRequest.getAttribute(name) : newRequest.getAttribute(name);
    }

    public void setAttribute(String name, Object o) {
        if (oldRequest != null) {
            oldRequest.setAttribute(name, o);
        } else {
            newRequest.setAttribute(name, o);
        }
    }

    /**
     * Wraps the request's context in a new ContextObjectWrapper on each call, keeping the same API
     * as the request.
     */
    public ContextObjectWrapper getServletContext() {
        return oldRequest != null ?
                new ContextObjectWrapper(oldRequest.getServletContext()) :
                new ContextObjectWrapper(newRequest.getServletContext());
    }

    public String getMethod() {
        return oldRequest != null ? oldRequest.getMethod() : newRequest.getMethod();
    }

}
