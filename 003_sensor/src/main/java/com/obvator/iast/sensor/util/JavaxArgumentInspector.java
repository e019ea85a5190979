package com.obvator.iast.sensor.util;

import com.sun.mail.iap.Argument;

public class JavaxArgumentInspector extends Argument {

    public JavaxArgumentInspector(Argument arg) {
        append(arg);
    }
    
    @Override
    public String toString() {
        final StringBuilder bs = new StringBuilder();
        this.items.forEach((fc) -> {
            bs.append(fc);
        });
        return bs.toString();
    }
}
