/*
 * Checks that JavaxArgumentInspector separates an Argument's items with a space, so an empty first
 * item still leaves " INBOX".
 */
package com.obvator.iast.sensor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.mail.iap.Argument;

import org.junit.jupiter.api.Test;

class JavaxArgumentInspectorTest {

    @Test
    void anEmptyItemKeepsItsPlace() {
        Argument arg = new Argument();
        arg.writeString("");
        arg.writeString("INBOX");
        assertEquals(" INBOX", new JavaxArgumentInspector(arg).toString());
    }
}
