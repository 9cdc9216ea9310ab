package callback;

import java.util.HashMap;

/**
 * 支付页面结果回调：retCode 为 Activity 结果码（-1 表示页面返回了支付结果），map 为页面给出的字段
 */
public interface PayCallback2 {
    void onResult(int retCode, HashMap<String, String> result);
}
