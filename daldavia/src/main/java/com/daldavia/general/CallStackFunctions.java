/*
 * Gathers labelled call-stack snapshots in a list the caller owns, then logs them all at info
 * level.
 */
package com.daldavia.general;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallStackFunctions {
    private static final Logger LOGGER = LoggerFactory.getLogger(CallStackFunctions.class);

    protected static final CallStackFunctions INSTANCE = new CallStackFunctions();

    public static CallStackFunctions instance() {
        return INSTANCE;
    }

    /**
     * Stores a snapshot of the current call stack, labelled with msg.
     */
    public void addCallStack(String msg, List<Exception> callStack) {
        // The Exception records its stack trace when it is built, which is the caller's position;
        // it is never thrown.
        callStack.add(new Exception(msg));
    }

    public void logCallStacks(String msg, List<Exception> callStack) {
        LOGGER.info(msg);
        for (Exception ex : callStack)
            LOGGER.info("call stack: {}", ex.getMessage(), ex);
    }
}
