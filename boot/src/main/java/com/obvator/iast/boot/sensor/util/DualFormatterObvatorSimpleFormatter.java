package com.obvator.iast.boot.sensor.util;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats the records of the obvator loggers in the sensor's one-line format and hands every other
 * record to the formatter it wraps; with none to wrap, every record takes the sensor's format.
 */
public class DualFormatterObvatorSimpleFormatter extends Formatter {

    private static final String OBVATOR_FORMAT =
        "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS [obvator.debug] %4$s %2$s %5$s%6$s%n";

    private final Formatter otherFormatter;

    public DualFormatterObvatorSimpleFormatter(Formatter otherFormatter) {
        this.otherFormatter = otherFormatter;
    }

    @Override
    public String format(LogRecord record) {
        String loggerName = record.getLoggerName();
        if (otherFormatter != null && (loggerName == null || !loggerName.startsWith("obvator"))) {
            return otherFormatter.format(record);
        }
        String source = record.getSourceClassName() == null ? loggerName
                : record.getSourceClassName() + " " + record.getSourceMethodName();
        String thrown = record.getThrown() == null ? "" : " " + record.getThrown();
        return String.format(OBVATOR_FORMAT, new Date(record.getMillis()), source, loggerName,
                record.getLevel().getLocalizedName(), formatMessage(record), thrown);
    }
}
