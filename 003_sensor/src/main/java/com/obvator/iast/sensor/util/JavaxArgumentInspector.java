package com.obvator.iast.sensor.util;

import com.sun.mail.iap.Argument;

public class JavaxArgumentInspector extends Argument {

    public JavaxArgumentInspector(Argument arg) {
        append(arg);
    }
    
    @Override
    public String toString() {
        final StringBuilder bs = new StringBuilder();
        // the items are the mail library's own, which keep their text in a field and print without it
        this.items.forEach((fc) -> {
            bs.append(bs.length() > 0 ? " " : "").append(fc instanceof Argument
                    ? "(" + new JavaxArgumentInspector((Argument) fc) + ")" : AcuSensorUtils.getArgumentItemText(fc));
        });
        return bs.toString();
    }
}
