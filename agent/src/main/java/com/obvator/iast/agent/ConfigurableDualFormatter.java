package com.obvator.iast.agent;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats the records of the obvator loggers in the given format and hands every other record to
 * the formatter it wraps, so a shared handler keeps the application's own output as it was.
 */
public class ConfigurableDualFormatter extends Formatter {
    private final String format;
    private final Formatter otherFormatter;

    public ConfigurableDualFormatter(String format) {
        this(format, null);
    }

    /**
     * The format takes the arguments of SimpleFormatter: date, source, logger, level, message and
     * thrown.
     */
    public ConfigurableDualFormatter(String format, Formatter otherFormatter) {
        this.format = format;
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
        return String.format(format, new Date(record.getMillis()), source, loggerName,
                record.getLevel().getLocalizedName(), formatMessage(record), thrown);
    }
}
