/*
 * Reports IMAP commands sent through the com.sun.mail IAP layer. On entry to a method taking a
 * command string and an IAP Argument, it builds a text form of the command and sends it as an
 * IMAP_COMMAND event tagged with the calling type. Nothing is built or sent while the sensor's
 * transaction flag is off.
 */
package com.obvator.iast.sensor.advice;

import com.obvator.iast.boot.sensor.enums.SimpleStringEventType;
import com.obvator.iast.boot.sensor.events.SimpleStringEvent;
import com.obvator.iast.boot.sensor.reflect.SourceLocation;
import com.obvator.iast.sensor.servlet.WebAppContext;
import com.obvator.iast.sensor.util.JavaxArgumentInspector;
import com.sun.mail.iap.Argument;

import net.bytebuddy.asm.Advice;

public class JavaxMailImapAdvice {

    @Advice.OnMethodEnter(inline=false)
    public static void invokeBeforeIMAPEnterMethod(@Advice.Origin("#t") String callingType,
                                                   @Advice.Argument(0) String command,
                                                   @Advice.Argument(1) Argument arg) {

        if (WebAppContext.sensorFacade.isSensorTxEnabled()) {

            String fullCommand = command;

            // A null argument leaves the bare command, such as "NOOP"; otherwise the inspector's
            // text follows after one space.
            if (arg != null) {
                JavaxArgumentInspector argInspector = new JavaxArgumentInspector(arg);
                String stringArgs = argInspector.toString();

                fullCommand = fullCommand + " " + stringArgs;
            }

            SimpleStringEvent event =
                    SimpleStringEvent.buildEvent(SimpleStringEventType.IMAP_COMMAND,
                            SourceLocation.build(callingType),
                            fullCommand);

            WebAppContext.sensorFacade.send(event);
        }
    }

}
