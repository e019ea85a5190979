package com.obvator.iast.sensor.util;

import org.eclipse.angus.mail.iap.Argument;

public class JakartaArgumentInspector extends Argument {

    public JakartaArgumentInspector(Argument arg) {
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
