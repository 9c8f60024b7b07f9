/*
 * Holds one logged error as a mutable record: the message, where it came from, an optional line
 * number, a stack trace and the time it happened.
 */
package proxy.browser.app.configuration.error;

import java.util.Date;

/**
 * One entry of the JavaScript or system error log.
 */

public class ErrorMessage {

    private String message;

    private String source;

    /**
     * The line of a JavaScript error, as text. System errors have none.
     */
    private String lineNumber;

    /**
     * Null until setStackTrace runs, so an entry is not required to carry one.
     */
    private String stackTrace;

    /**
     * The Date is stored and returned as the same object, so changes to it show through the
     * getter.
     */
    private Date exceptionDate;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public Date getExceptionDate() {
        return exceptionDate;
    }

    public void setExceptionDate(Date exceptionDate) {
        this.exceptionDate = exceptionDate;
    }
}
