/*
 * Supplies two device facts used when telemetry is set up: a persistent random identifier and a
 * coarse network label. The identifier is created on the first call and stored in the app's shared
 * preferences, so later calls return the same value. The network label comes from the active
 * connection: wifi, a 2G, 3G or 4G bucket derived from the telephony network type for mobile data,
 * or a form of unknown.
 */
package payment.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public abstract class DeviceInfoProvider {
    private static final String TAG = "f";

    public static String getDeviceUuid(Context context) {
        // Mode 0 is MODE_PRIVATE; the preferences file TXMSEPAY keeps the identifier under the key
        // uuid.
        SharedPreferences sharedPreferences = context.getSharedPreferences("TXMSEPAY", 0);
        String string = sharedPreferences.getString("uuid", null);
        // A missing value and an empty stored string both lead to a new identifier being generated
        // and saved.
        if (TextUtils.isEmpty(string)) {
            String uuid = UUID.randomUUID().toString();
            if (TextUtils.isEmpty(uuid)) {
                // Fallback builds a decimal string from the current time plus that time scaled by
                // a random factor in [0, 1).
                uuid = String.valueOf(System.currentTimeMillis() + System.currentTimeMillis() * Math.random());
            }
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("uuid", uuid);
            // apply writes to disk asynchronously; the new value is returned straight away without
            // waiting for the write.
            edit.apply();
            return uuid;
        }
        return string;
    }

    /**
     * Both early returns, for no connectivity service and for no active network, give unknown and
     * skip the debug log at the end; every other path logs the label it returns.
     */
    public static String getNetworkType(Context context) {
        String str = "unknown";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo == null) {
                    return str;
                } else if (activeNetworkInfo.getType() == 1) {
                    str = "wifi";
                } else if (activeNetworkInfo.getType() == 0) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                    if (telephonyManager != null) {
                        // Cases are TelephonyManager network type codes, e.g. 1 GPRS and 2 EDGE
                        // give 2G, 3 UMTS and 8 HSDPA give 3G, 13 LTE and 18 IWLAN give 4G.
                        switch (telephonyManager.getNetworkType()) {
                            case 1:
                            case 2:
                            case 4:
                            case 7:
                            case 11:
                            case 16:
                                str = "2G";
                                break;
                            case 3:
                            case 5:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 12:
                            case 14:
                            case 15:
                            case 17:
                                str = "3G";
                                break;
                            case 13:
                            case 18:
                                str = "4G";
                                break;
                            default:
                                // Any unlisted code keeps its number in the label, e.g. 20 gives
                                // unknown_20.
                                str = "unknown_" + telephonyManager.getNetworkType();
                                break;
                        }
                    }
                }
            } else {
                return str;
            }
        } catch (SecurityException e) {
            Logger.logException(TAG, e, "getNetworkType SecurityException");
        } catch (Exception e2) {
            Logger.logException(TAG, e2, "getNetworkType Exception");
        }
        Logger.logDebug(TAG, "getNetworkType, networkType = " + str);
        return str;
    }
}
