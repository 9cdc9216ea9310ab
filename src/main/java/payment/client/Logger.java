/*
 * Routes SDK log messages to up to three sinks: Android Logcat, a daily text file written on one
 * background thread, and a remote telemetry logger switched on by reportDeviceInfo. The static
 * flags fileLogEnabled and remoteLogEnabled decide which sinks each call reaches, and the level
 * methods differ in when they also write to Logcat. Logcat and remote output prefix each tag with
 * MsePay.SDK. reportDeviceInfo also installs CrashHandler, which sends uncaught exceptions from
 * SDK code to logException before passing them on to the previous default handler.
 */
package payment.client;

import telemetry.log.NetworkType;
import telemetry.log.AegisUserConfig;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Logger {
    /**
     * A single worker thread, so file entries are written one at a time in the order they were
     * queued, away from the caller's thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * When true, each level method also queues a line for the log file under logDirectory.
     */
    private static boolean fileLogEnabled;
    /**
     * Directory path for the daily log files; appendToFile creates it when missing.
     */
    private static String logDirectory;
    /**
     * Becomes true only after the telemetry logger has been initialised in reportDeviceInfo; from
     * then on error and exception logs skip Logcat.
     */
    private static boolean remoteLogEnabled;

    /**
     * Wraps the default uncaught-exception handler: it logs crashes whose stack trace mentions the
     * SDK's packages, then hands every crash to the handler that was in place before it.
     */
    public static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private static final String TAG = "b";
        private final Thread.UncaughtExceptionHandler defaultHandler;

        /**
         * Captures the current default handler before replacing it so the new one can delegate;
         * each construction adds one more link to that chain.
         */
        private CrashHandler() {
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        /**
         * Called on every reportDeviceInfo call, so a second call installs a second handler in
         * front of the first.
         */
        public static void install() {
            new CrashHandler();
        }

        // True when the stack trace does not involve this SDK.
        private boolean isExternalException(Throwable th) {
            String stackTraceToString = Logger.stackTraceToString(th);
            // An empty trace, which is what a null throwable yields, counts as external and is not
            // logged.
            return TextUtils.isEmpty(stackTraceToString) || (!stackTraceToString.contains("com.tencent.msepay") && !stackTraceToString.contains("com.tencent.aegis"));
        }

        @Override
        public void uncaughtException(Thread thread, Throwable th) {
            try {
                if (!isExternalException(th)) {
                    // Errors and other non-Exception throwables are wrapped in a new Exception
                    // because logException takes an Exception; the throwable's toString becomes
                    // the message.
                    Logger.logException(TAG, th instanceof Exception ? (Exception) th : new Exception(th), th.toString());
                }
            } catch (Throwable th2) {
                // A failure while logging is only printed, so the previous handler below still
                // runs.
                th2.printStackTrace();
            }
            // Delegating keeps the platform's normal crash handling; with no earlier handler, the
            // crash is only logged here.
            if (this.defaultHandler != null) {
                this.defaultHandler.uncaughtException(thread, th);
            }
        }
    }

    /**
     * Returns the full printed stack trace, including any causes, or an empty string for null.
     */
    public static String stackTraceToString(Throwable th) {
        if (th == null) {
            return "";
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        th.printStackTrace(printWriter);
        printWriter.close();
        return stringWriter.toString();
    }

    /**
     * Installs the crash handler and, only when z is true, starts remote logging with the stored
     * device UUID and a network type mapped from DeviceInfoProvider. Any failure is printed and
     * leaves remote logging off.
     */
    public static void reportDeviceInfo(Context context, boolean z) {
        NetworkType type;
        try {
            CrashHandler.install();
            if (!z) {
                return;
            }
            String deviceUuid = DeviceInfoProvider.getDeviceUuid(context);
            String networkType = DeviceInfoProvider.getNetworkType(context);
            // c starts at 65535 to mean no match; the hashCode switch picks a candidate and equals
            // confirms it, e.g. "2G" hashes to 50*31+71 = 1621. Labels such as unknown or
            // unknown_20 keep 65535 and map to other.
            char c = 65535;
            switch (networkType.hashCode()) {
                case 1621:
                    if (networkType.equals("2G")) {
                        c = 0;
                        break;
                    }
                    break;
                case 1652:
                    if (networkType.equals("3G")) {
                        c = 1;
                        break;
                    }
                    break;
                case 1683:
                    if (networkType.equals("4G")) {
                        c = 2;
                        break;
                    }
                    break;
                case 1714:
                    if (networkType.equals("5G")) {
                        c = 3;
                        break;
                    }
                    break;
                case 1745:
                    if (networkType.equals("6G")) {
                        c = 4;
                        break;
                    }
                    break;
                case 3649301:
                    if (networkType.equals("wifi")) {
                        c = 5;
                        break;
                    }
                    break;
            }
            switch (c) {
                case 0:
                    type = NetworkType.net2g;
                    break;
                case 1:
                    type = NetworkType.net3g;
                    break;
                case 2:
                    type = NetworkType.net4g;
                    break;
                case 3:
                    type = NetworkType.net5g;
                    break;
                case 4:
                    type = NetworkType.net6g;
                    break;
                case 5:
                    type = NetworkType.wifi;
                    break;
                default:
                    type = NetworkType.other;
                    break;
            }
            // The config receives the device UUID as its second argument and the mapped network
            // type as its last.
            AegisUserConfig userConfig = new AegisUserConfig("YOUR_APP_ID", deviceUuid, "", "1.0.2", false, type);
            telemetry.log.Logger.init(userConfig);
            // Set only after init returns, so an exception from init leaves remote logging
            // disabled.
            remoteLogEnabled = true;
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Debug lines go only to the file and remote sinks, never to Logcat. Arguments are joined with
     * no separator, e.g. ("a", 1) becomes a1.
     */
    public static void logDebug(String str, Object... objArr) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : objArr) {
            sb.append(obj);
        }
        if (fileLogEnabled) {
            queueDebug("MsePay.SDK." + str, objArr);
        }
        if (remoteLogEnabled) {
            String str2 = "MsePay.SDK." + str;
            telemetry.log.Logger.logVerbose(str2, str2 + ": " + sb.toString());
        }
    }

    /**
     * Writes to Logcat only when remote logging is off; remotely the message goes out at the
     * telemetry info level.
     */
    public static void logError(String str, Object... objArr) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : objArr) {
            sb.append(obj);
        }
        if (fileLogEnabled) {
            queueError("MsePay.SDK." + str, objArr);
        }
        if (remoteLogEnabled) {
            String str2 = "MsePay.SDK." + str;
            telemetry.log.Logger.logInfo(str2, str2 + ": " + sb.toString());
            return;
        }
        Log.e("MsePay.SDK." + str, sb.toString());
    }

    /**
     * Always writes to Logcat, and also to the file when enabled and remotely at the telemetry
     * debug level.
     */
    public static void logInfo(String str, Object... objArr) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : objArr) {
            sb.append(obj);
        }
        Log.i("MsePay.SDK." + str, sb.toString());
        if (fileLogEnabled) {
            queueInfo("MsePay.SDK." + str, objArr);
        }
        if (remoteLogEnabled) {
            String str2 = "MsePay.SDK." + str;
            telemetry.log.Logger.logDebug(str2, str2 + ": " + sb.toString());
            return;
        }
    }

    /**
     * The file entry holds the arguments, then exc.toString(), then each stack frame; e.g. two
     * arguments and three frames give a six-element array with the frames at indexes 3 to 5.
     * Remote output appends the full printed trace, and Logcat is used only when remote logging is
     * off.
     */
    public static void logException(String str, Exception exc, Object... objArr) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : objArr) {
            sb.append(obj);
        }
        if (fileLogEnabled) {
            Object[] stack = exc.getStackTrace();
            Object[] entry = new Object[objArr.length + 1 + stack.length];
            System.arraycopy(objArr, 0, entry, 0, objArr.length);
            entry[objArr.length] = exc.toString();
            System.arraycopy(stack, 0, entry, objArr.length + 1, stack.length);
            queueLogEntry(str, "E:", entry);
        }
        if (remoteLogEnabled) {
            String str2 = "MsePay.SDK." + str;
            telemetry.log.Logger.logInfo(str2, str2 + ":  " + sb.toString() + ", " + stackTraceToString(exc));
            return;
        }
        Log.e("MsePay.SDK." + str, sb.toString(), exc);
    }

    private static void queueDebug(String str, Object... objArr) {
        queueLogEntry(str, "D:", objArr);
    }

    /**
     * Builds the line on the executor thread as timestamp, space, level marker, tag, space, then
     * the arguments with no separators; stack frames get a tab and "at" in front, so a whole
     * exception stays on one file line. The timestamp is taken when the task runs, not when it was
     * queued.
     */
    private static void queueLogEntry(final String str, final String str2, final Object... objArr) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                sb.append(DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()));
                sb.append(" ");
                sb.append(str2);
                sb.append(str);
                sb.append(" ");
                for (Object obj : objArr) {
                    if (obj instanceof StackTraceElement) {
                        sb.append("\t at ");
                    }
                    sb.append(obj);
                }
                appendToFile(sb.toString());
            }
        });
    }

    public static void queueError(String str, Object... objArr) {
        queueLogEntry(str, "E:", objArr);
    }

    public static void queueInfo(String str, Object... objArr) {
        queueLogEntry(str, "I:", objArr);
    }

    /**
     * Appends one line to a file named by formatDate for the current day, so each day starts a new
     * file. A writer is opened and closed for every entry, and an I/O failure is only printed,
     * dropping that entry.
     */
    private static void appendToFile(String str) {
        FileWriter fileWriter = null;
        try {
            File file = new File(logDirectory);
            if (!file.exists()) {
                file.mkdirs();
            }
            File file2 = new File(file, DateFormatUtil.formatDate(System.currentTimeMillis()));
            if (!file2.exists()) {
                file2.createNewFile();
            }
            fileWriter = new FileWriter(file2, true);
            fileWriter.write(str);
            fileWriter.write("\n");
            fileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
