package callback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Pages get a callback id in their intent, not the callback itself: the registry keeps the callback
 * until the page takes it.
 */
public abstract class PayCallbackRegistry {
    /** 当前商户 appId，WxResponseActivity 用它创建微信 API */
    public static String appId;

    private static final Map<String, PayCallback2> callbacks = new ConcurrentHashMap<>();
    private static final AtomicLong nextId = new AtomicLong();

    public static String register(PayCallback2 callback) {
        String id = "msepay_" + nextId.incrementAndGet();
        callbacks.put(id, callback);
        return id;
    }

    /**
     * Taking a callback removes it, so each payment is reported once; a second call, or an unknown
     * or null id, gives null.
     */
    public static PayCallback2 getCallback(String callbackId) {
        return callbackId == null ? null : callbacks.remove(callbackId);
    }
}
