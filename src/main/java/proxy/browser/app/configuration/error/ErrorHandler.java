package proxy.browser.app.configuration.error;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for an errors
 */

public class ErrorHandler{

    private List<ErrorMessage> javascriptExceptions = new ArrayList<>();

    private List<ErrorMessage> systemExceptions = new ArrayList<>();

    /**
     * Both getters return the backing lists themselves. Reads through them do not take the lock
     * that the append methods hold.
     */
    public List<ErrorMessage> getJavascriptExceptions() {
        return javascriptExceptions;
    }

    public List<ErrorMessage> getSystemExceptions() {
        return systemExceptions;
    }

    /**
     * Append error to the JavaScript exceptions
     * @param errorMessage - error
     */
    public synchronized void appendJavascriptError(ErrorMessage errorMessage){
        javascriptExceptions.add(errorMessage);
    }

    /**
     * Append error to the system exceptions
     * @param errorMessage - error
     */
    public synchronized void appendSystemException(ErrorMessage errorMessage){
        systemExceptions.add(errorMessage);
    }
}
