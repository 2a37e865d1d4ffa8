package com.jalrolix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * One java.util.logging logger per name, each writing to logDir/NAME.log and to the console. The
 * static methods address a logger by its index in the names (the first when none is given); before
 * any VGenLog is built they log through a default logger.
 */
public class VGenLog {
    /**
     * The default logger, used until a VGenLog instance is built.
     */
    private static Logger[] loggers = {Logger.getLogger(VGenLog.class.getName())};

    /**
     * Reads the levels from cfgFile, a java.util.logging properties file, and creates logDir when
     * it is missing.
     */
    public VGenLog(int count, String[] names, String logDir, String cfgFile) throws IOException {
        // readConfiguration resets every logger and removes its handlers, so it runs before the
        // handlers below are added; a second VGenLog drops those of the first.
        try (InputStream in = new FileInputStream(cfgFile)) {
            LogManager.getLogManager().readConfiguration(in);
        }
        new File(logDir).mkdirs();
        Logger[] created = new Logger[count];
        // names needs at least count entries.
        for (int i = 0; i < count; i++) {
            created[i] = Logger.getLogger(names[i]);
            // Keeps the root console handler from printing each record a second time.
            created[i].setUseParentHandlers(false);
            // Appends to logs of earlier runs.
            Handler file = new FileHandler(new File(logDir, names[i] + ".log").getPath(), true);
            file.setFormatter(new SimpleFormatter());
            created[i].addHandler(file);
            // ConsoleHandler's default level is INFO, so debug lines reach only the file unless
            // cfgFile sets ConsoleHandler.level.
            created[i].addHandler(new ConsoleHandler());
        }
        // Swapped in only after every handler is built; a failing FileHandler leaves the earlier
        // loggers in place.
        loggers = created;
    }

    public static void info(int index, String msg) {
        loggers[index].info(msg);
    }

    public static void info(String msg) {
        info(0, msg);
    }

    public static void error(int index, String msg) {
        loggers[index].severe(msg);
    }

    public static void error(String msg) {
        error(0, msg);
    }

    public static void error(Throwable ex) {
        // Writes the stack trace with the message.
        loggers[0].log(Level.SEVERE, String.valueOf(ex), ex);
    }

    public static void debug(int index, String msg) {
        loggers[index].fine(msg);
    }

    public static void debug(String msg) {
        debug(0, msg);
    }
}
