/*
 * Runs lambdas that may throw checked exceptions under one of three failure policies. The first
 * rethrows the exception unchecked. The second logs a warning and returns null or the exception.
 * The third logs it and shows a message dialog. UnsafeFunction and UnsafeMethod are the lambda
 * shapes. Every dialog variant goes through showDialog, and each String overload wraps its fixed
 * message in a builder that ignores the exception.
 */
package com.daldavia.general;

import com.daldavia.general.view.ViewComponent;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionFunctions {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionFunctions.class);

    protected static final ExecutionFunctions INSTANCE = new ExecutionFunctions();

    public static ExecutionFunctions instance() {
        return INSTANCE;
    }

    @FunctionalInterface
    public interface UnsafeFunction<T> {
        T apply() throws Exception;
    }

    @FunctionalInterface
    public interface UnsafeMethod {
        void run() throws Exception;
    }

    /**
     * Runs method; a checked exception is rethrown wrapped in a RuntimeException.
     */
    public void runtimeExceptionMethodExecution(UnsafeMethod method) {
        try {
            method.run();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Logs any exception and returns it; null on success.
     */
    public Exception safeMethodExecution(UnsafeMethod method) {
        try {
            method.run();
            return null;
        } catch (Exception ex) {
            LOGGER.warn("Error executing method", ex);
            return ex;
        }
    }

    /**
     * Logs any exception and returns null then.
     */
    public <CC> CC safeFunctionExecution(UnsafeFunction<CC> function) {
        try {
            // A function that legitimately returns null looks the same to the caller as one that
            // failed.
            return function.apply();
        } catch (Exception ex) {
            LOGGER.warn("Error executing function", ex);
            return null;
        }
    }

    /**
     * On an exception shows a dialog of dialogType (a JOptionPane message type) over parent, with
     * the text messageBuilder makes from it, and returns null.
     */
    public <CC> CC functionWithDialog(UnsafeFunction<CC> function, ViewComponent parent, int dialogType,
                                      Function<Throwable, String> messageBuilder) {
        try {
            return function.apply();
        } catch (Exception ex) {
            showDialog(ex, parent, dialogType, messageBuilder);
            return null;
        }
    }

    public <CC> CC functionWithDialog(UnsafeFunction<CC> function, ViewComponent parent, int dialogType, String message) {
        // The same fixed message is shown whatever exception occurred.
        return functionWithDialog(function, parent, dialogType, th -> message);
    }

    /**
     * As functionWithDialog; returns the exception, or null on success.
     */
    public Exception methodWithDialog(UnsafeMethod method, ViewComponent parent, int dialogType,
                                      Function<Throwable, String> messageBuilder) {
        try {
            method.run();
            // Null tells the caller the method succeeded; on failure the exception is returned
            // after the dialog closes.
            return null;
        } catch (Exception ex) {
            showDialog(ex, parent, dialogType, messageBuilder);
            return ex;
        }
    }

    public Exception methodWithDialog(UnsafeMethod method, ViewComponent parent, int dialogType, String message) {
        return methodWithDialog(method, parent, dialogType, th -> message);
    }

    protected void showDialog(Exception ex, ViewComponent parent, int dialogType, Function<Throwable, String> messageBuilder) {
        LOGGER.warn("Error executing", ex);
        // The parent anchors the dialog only when it is an AWT Component; otherwise null centres
        // the dialog on a default frame. The title is null, and the call blocks until the user
        // closes the modal dialog.
        JOptionPane.showMessageDialog((parent instanceof Component) ? (Component) parent : null,
                messageBuilder.apply(ex), null, dialogType);
    }
}
