/*
 * Records crash stack traces and later posts them, with app and device details, to a crash-report
 * endpoint. setUp installs one monitor as the process-wide default uncaught exception handler,
 * wrapping whichever handler was there before, and then sends any traces already cached. When an
 * exception escapes a thread, uncaughtException turns its stack trace into text, stores it in the
 * DataCache and passes the exception on to the wrapped handler, if any. On a later setUp,
 * reportErrors drains the cache and hands each trace to AsyncErrorsDispatcher. The dispatcher posts
 * it together with the package, version, model, OS and install-id fields captured once in the
 * constructor.
 */
package com.cynelor.stats;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zenrilia.service.InstallationId;
import com.zenrilia.service.LogUtil;
import com.zenrilia.service.report.AsyncHttpPostExecutor;
import com.zenrilia.service.util.DataCache;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Traps checked and unchecked exceptions in an application thread. Cache stacktraces locally
 * and sends them to the installed handlers.
 *
 */
public class ForceCloseMonitor implements Thread.UncaughtExceptionHandler {
    
    private static final String TAG = ForceCloseMonitor.class.getSimpleName();
    /**
     * Used in place of any detail that is null or unavailable, so every report parameter is a
     * non-null string, empty when unknown.
     */
    private static final String DEFAULT_VALUE = "";
    
    /**
     * Filled once by extractApplicationDetails during construction and read by
     * AsyncErrorsDispatcher for every report; never updated afterwards.
     */
    private String packageName;
    private String packageVersion;
    private String phoneModel;
    private String androidVersion;
    private String installID;
    
    /**
     * The handler that was the default before this monitor; every trapped exception is passed on
     * to it after caching.
     */
    private final Thread.UncaughtExceptionHandler originalExceptionHandler;
    
    private final DataCache<String> errorsCache;

    private final AsyncErrorsDispatcher asyncErrorsDispatcher = new AsyncErrorsDispatcher();
    
    /**
     * Installs the monitor as the default uncaught exception handler, unless one is already
     * installed, and then reports the locally cached errors.
     * 
     * @param context the <code>Context</code>.
     */
    public static void setUp(DataCache<String> errorsCache, final Context context) {
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = 
            Thread.getDefaultUncaughtExceptionHandler();
        
        final ForceCloseMonitor monitor;
        // Reusing an installed monitor keeps a second setUp from wrapping the monitor in itself,
        // which would cache each trace twice; in that case the errorsCache and context arguments
        // are ignored and the existing monitor's cache is used.
        if(defaultUncaughtExceptionHandler instanceof ForceCloseMonitor) {            
            monitor = (ForceCloseMonitor)defaultUncaughtExceptionHandler;
        } else {
            // Any other handler becomes the one this monitor chains to; with none, it chains to
            // nothing.
            monitor = new ForceCloseMonitor(defaultUncaughtExceptionHandler, errorsCache, context);            
            Thread.setDefaultUncaughtExceptionHandler(monitor);
        }
        
        // Runs on both paths, so each setUp call sends whatever traces are cached at that moment.
        monitor.reportErrors();
    }

    /**
     * Creates a new monitor that keeps the previous uncaught exception handler and
     * passes trapped exceptions on to it. A <code>DataCache</code> saves the trapped
     * exception so that it can be reported later.
     * 
     * @param originalExceptionHandler previously installed uncaught exception handler
     * @param errorsCache cache for errors
     * @param context the <code>Context</code>
     */

    public ForceCloseMonitor(final Thread.UncaughtExceptionHandler originalExceptionHandler, 
            final DataCache<String> errorsCache, final Context context) {
        this.originalExceptionHandler = originalExceptionHandler;
        this.errorsCache = errorsCache;
        
        extractApplicationDetails(context);
    }    
    
    
    /**
     * Extracts the application details from the Android package manager.
     * 
     * @param context the application context
     */
    private void extractApplicationDetails(final Context context) {
        final PackageInfo pi = getPackageInfo(context);

        // pi is null when the package lookup failed, so both package fields fall back to the empty
        // string.
        packageName = pi != null ? getValue(pi.packageName, DEFAULT_VALUE) : DEFAULT_VALUE;
        packageVersion = pi != null ?  getValue(pi.versionName, DEFAULT_VALUE) : DEFAULT_VALUE;
        phoneModel =  getValue(Build.MODEL, DEFAULT_VALUE);
        androidVersion =  getValue(Build.VERSION.RELEASE, DEFAULT_VALUE);
        installID = getValue(InstallationId.getId(context), DEFAULT_VALUE);
    }

    /**
     * Gets the <code>PackageInfo</code> for the Android application.
     * 
     * @param context the application context
     * @return the package info or <code>null</code> if the package is not found
     */
    private PackageInfo getPackageInfo(final Context context) {
        PackageInfo packageInfo = null;
        final PackageManager pm = context.getPackageManager();

        try {
            final String packageName = context.getPackageName();
            // Zero requests no optional data; only basic fields such as packageName and
            // versionName are read from the result.
            final int flags = 0;
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (final PackageManager.NameNotFoundException e) {
            // The failure is logged and swallowed; the caller sees a null result instead.
            LogUtil.e(TAG, "Error collecting trace information " + e.getMessage());
        }
        return packageInfo;
    }

    /**
     * Get the value for the give argument value. If <code>null</code> then a default value is returned.
     * 
     * @param value the value
     * @param defaultValue the default value to return if passed value is <code>null</code>
     * @return the value to return
     */
    private String getValue(final String value, final String defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * The uncaught exception handler. Saves the stacktrace locally and chains to the original
     * uncaught exception handlers.
     */
    @Override
    public void uncaughtException(final Thread thread, final Throwable e) {
        final StringWriter writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        // Printing into a StringWriter captures the whole trace, including any causes, as one
        // string.
        e.printStackTrace(printWriter);
        final String stacktrace = writer.toString();

        // Caching happens before chaining so the trace is stored even if the chained handler never
        // returns.
        errorsCache.cache(stacktrace);
        
        if (originalExceptionHandler != null) {
            originalExceptionHandler.uncaughtException(thread, e);
        }
    }
    
    /**
     * Reports the locally cached exception stacktraces.
     */
    void reportErrors() {
        // Each string returned by removeCached is dispatched once, in the order returned; an empty
        // result sends nothing.
        for(final String stacktrace: errorsCache.removeCached()) {
            dispatchStacktrace(stacktrace);
        }
    }    
    
    /**
     * Sends the trapped stacktrace asynchronously.
     * @param stacktrace trapped stacktrace
     */
    void dispatchStacktrace(final String stacktrace) {
        asyncErrorsDispatcher.handle(stacktrace);
    }
    
    
    /**
     * A non-static inner class, so asNameValuePairList can read the monitor's captured detail
     * fields.
     */
    private final class AsyncErrorsDispatcher extends AsyncHttpPostExecutor<String> {

        private AsyncErrorsDispatcher() {
            super("http://crash-reports.example/report/incoming");
        }        
        
        @Override
        protected List<NameValuePair> asNameValuePairList(final String stacktrace) {
            // Builds the POST form fields for one trace: five fields are fixed per monitor and
            // only stacktrace varies between calls.
            final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            
            postParams.add(new BasicNameValuePair("package_name", packageName));
            postParams.add(new BasicNameValuePair("package_version", packageVersion));
            postParams.add(new BasicNameValuePair("phone_model", phoneModel));
            postParams.add(new BasicNameValuePair("android_version", androidVersion));
            postParams.add(new BasicNameValuePair("stacktrace", stacktrace));
            postParams.add(new BasicNameValuePair("swiftkey_install_id", installID));
            
            return postParams;
        }
    }
}
