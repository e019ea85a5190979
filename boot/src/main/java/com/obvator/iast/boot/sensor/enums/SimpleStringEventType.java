/*
 * Lists the kinds of string-carrying sensor events, each with a fixed text label that
 * SimpleStringEvent.buildEvent copies into the event it creates.
 */
package com.obvator.iast.boot.sensor.enums;

public enum SimpleStringEventType {

    EXEC_CMD("Sys_Command"), FILE_OPEN("File_Open"), LDAP_QUERY("LDAP_Query"), MAIL_HEADER("Mail_Header"),
    SMTP_COMMAND("Smtp_Command"), IMAP_COMMAND("Imap_Command"), REFLECTION("Reflection"), XML_PARSE("XML_Parse"),
    XPATH_QUERY("XPath_Query"), FILE_INCLUSION("File_Inclusion"), DESERIALIZATION("Deserialization"),
    TEMPLATE_RENDER("Template_Render"), URL_OPEN("Url_Open"), HIBERNATE_QUERY("Hibernate_Query"),
    EXPRESSION_LANG_EVAL("Expression_Language_Eval");

    /**
     * Fixed per constant and sent as the event label, e.g. EXEC_CMD gives Sys_Command and
     * FILE_OPEN gives File_Open.
     */
    private final String label;

    private SimpleStringEventType(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
