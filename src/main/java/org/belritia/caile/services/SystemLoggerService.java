/*
 * Copies every log record that reaches the root logger into the persistence store, appending each
 * formatted message under one key. startUp retains the store before installing the handler, and
 * shutDown removes the handler before releasing the store, so the handler writes only while the
 * store is held. The start and stop messages are logged while the handler is installed.
 */
package org.belritia.caile.services;

import com.google.common.base.Throwables;
import com.google.inject.Inject;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class SystemLoggerService extends RetainedIdleService {

    public static final String SYSTEM_LOG_KEY = "system_log";

    public static final String STARTUP_MESSAGE = "SystemLoggerService started";
    public static final String SHUTDOWN_MESSAGE = "SystemLoggerService stopped";

    private final Logger logger;
    private final PersistenceService store;
    private final PersistenceServiceLogHandler handler;

    @Inject
    public SystemLoggerService(PersistenceService store, Logger logger) {
        this.store = store;
        this.logger = logger;
        this.handler = new PersistenceServiceLogHandler(store);
        this.handler.setFormatter(new SimpleFormatter());
    }

    @Override
    protected void startUp() throws Exception {
        store.retain();
        Logger.getLogger("").addHandler(handler);
        logger.info(STARTUP_MESSAGE);
    }

    @Override
    protected void shutDown() throws Exception {
        logger.info(SHUTDOWN_MESSAGE);
        Logger.getLogger("").removeHandler(handler);
        store.release();
    }

    private static class PersistenceServiceLogHandler extends Handler {

        private final PersistenceService store;

        public PersistenceServiceLogHandler(PersistenceService store) {
            this.store = store;
        }

        /**
         * Each record is written as it arrives, so there is nothing to flush or close.
         */
        @Override
        public void close() throws SecurityException {
            // nothing
        }

        @Override
        public void flush() {
            // nothing
        }

        @Override
        public void publish(LogRecord record) {
            try {
                // we need to conform to the length requirements of the persistence service
                String message = getFormatter().format(record);
                // Messages longer than the store's value limit are cut to exactly MAX_VALUE_SIZE
                // characters instead of being rejected by appendValue.
                if (message.length() > PersistenceService.MAX_VALUE_SIZE) {
                    message = message.substring(0, PersistenceService.MAX_VALUE_SIZE);
                }
                store.appendValue(SYSTEM_LOG_KEY, message);
            } catch (PersistenceException e) {
                // Rethrown as an unchecked exception, since publish cannot declare
                // PersistenceException.
                throw Throwables.propagate(e);
            }
        }

    }


}
