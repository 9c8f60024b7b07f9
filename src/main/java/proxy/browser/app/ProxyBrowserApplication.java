/*
 * Holds the app-wide services for the process: onCreate stores this instance in a static field and
 * builds one ViewManager, WhitelistValidator and ErrorHandler, which the getters hand out
 * unchanged. getInstance and the getters return null until onCreate has run. createStackString
 * turns a throwable's printed stack trace into a string, and addSystemException packs a message,
 * its source, such a stack string and the current time into an ErrorMessage and hands it to the
 * ErrorHandler's system exception list.
 */
package proxy.browser.app;

import android.app.Application;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import proxy.browser.app.configuration.error.ErrorHandler;
import proxy.browser.app.configuration.error.ErrorMessage;
import proxy.browser.app.managers.ViewManager;
import proxy.browser.app.validation.WhitelistValidator;

public class ProxyBrowserApplication extends Application {

    private ViewManager viewManager;
    private WhitelistValidator whitelistValidator;
    private ErrorHandler errorHandler;
    private static ProxyBrowserApplication singleton;

    public static ProxyBrowserApplication getInstance(){
        return singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static field is set before the managers are built, so any code that reaches
        // getInstance during construction sees this object with null managers.
        singleton = this;
        viewManager = new ViewManager();
        whitelistValidator = new WhitelistValidator();
        errorHandler = new ErrorHandler();
    }

    public ViewManager getViewManager(){
        return viewManager;
    }

    public WhitelistValidator getWhitelistValidator(){
        return whitelistValidator;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public String createStackString(Throwable e){
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public void addSystemException(String exceptionMessage, String exceptionSource, String stackTrace){
        ErrorMessage message = new ErrorMessage();
        message.setMessage(exceptionMessage);
        message.setSource(exceptionSource);
        message.setStackTrace(stackTrace);
        message.setExceptionDate(new Date());
        // Goes through the static instance rather than this; once onCreate has run they are the
        // same object.
        getInstance().getErrorHandler().appendSystemException(message);
    }
}
