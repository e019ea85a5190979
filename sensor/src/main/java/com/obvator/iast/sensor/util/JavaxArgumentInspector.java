package com.obvator.iast.sensor.util;

import com.sun.mail.iap.Argument;

import java.util.StringJoiner;

public class JavaxArgumentInspector extends Argument {

    public JavaxArgumentInspector(Argument arg) {
        append(arg);
    }
    
    @Override
    public String toString() {
        final StringJoiner bs = new StringJoiner(" ");
        // the items are the mail library's own, which keep their text in a field and print without it
        this.items.forEach((fc) -> {
            bs.add(fc instanceof Argument
                    ? "(" + new JavaxArgumentInspector((Argument) fc) + ")" : AcuSensorUtils.getArgumentItemText(fc));
        });
        return bs.toString();
    }
}
