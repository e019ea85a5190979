/*
 * Carries the result of a template inspection: the template source to continue with, and any
 * injected section found. The setters are package-private, so only the inspector fills it.
 */
package com.obvator.iast.boot.sensor.template;

public class TemplateContentResponse<T>{

    private String injectedContent = "";
    private T originalTemplateSource;

    public String getInjectedContent() {
        return injectedContent;
    }

    void setInjectedContent(String injectedContent) {
        this.injectedContent = injectedContent;
    }

    public boolean isContentInjected() {
        return injectedContent != null && !injectedContent.isEmpty();
    }

    public T getOriginalTemplateSource() {
        return originalTemplateSource;
    }

    void setOriginalTemplateSource(T originalTemplateSource) {
        this.originalTemplateSource = originalTemplateSource;
    }
}
