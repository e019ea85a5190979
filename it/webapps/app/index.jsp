<%@ page contentType="text/plain" %>Hello from <%= request.getRequestURI() %>
