// Stands in for Alipay's PayTask (com.alipay.sdk:alipaysdk-android): the real one hands the order to the
// Alipay app or Alipay's payment web service, neither of which can be reached here. Compiled into
// target/classes after the AAR's classes are unzipped there, this class replaces the AAR's PayTask.
// The user cancels (6001) unless test code sets userConfirms; a paid answer echoes the order.
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class PayTask {
  /** Set from test code: the user confirms the payment in the cashier. Otherwise the user cancels. */
  public static volatile boolean userConfirms;

  private static final AtomicLong tradeSeq = new AtomicLong();

  private final Activity activity;

  public PayTask(Activity activity) {
    this.activity = activity;
  }

  /**
   * Reads the signed order string (app_id, biz_content, sign, ... URL-encoded) as the cashier does:
   * 4000 when it is not an order, 6001 when the user cancels, 9000 with the trade of the order.
   */
  public synchronized Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
    Map<String, String> order = parseOrder(orderInfo);
    JSONObject biz = null;
    try {
      biz = new JSONObject(order.get("biz_content"));
    } catch (JSONException | NullPointerException e) {
      // no readable biz_content
    }
    if (order.get("app_id") == null || order.get("sign") == null || biz == null) {
      return answer("4000", "订单参数错误", "");
    }
    if (!userConfirms) {
      return answer("6001", "用户中途取消", "");
    }
    try {
      JSONObject response = new JSONObject();
      response.put("code", "10000");
      response.put("msg", "Success");
      response.put("app_id", order.get("app_id"));
      response.put("out_trade_no", biz.optString("out_trade_no"));
      response.put("total_amount", biz.optString("total_amount"));
      response.put("seller_id", biz.optString("seller_id"));
      response.put("charset", order.containsKey("charset") ? order.get("charset") : "utf-8");
      response.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
      response.put("trade_no", new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date())
          + String.format(Locale.ROOT, "%020d", tradeSeq.incrementAndGet()));
      JSONObject result = new JSONObject();
      result.put("alipay_trade_app_pay_response", response);
      result.put("sign", order.get("sign"));
      result.put("sign_type", order.containsKey("sign_type") ? order.get("sign_type") : "RSA2");
      return answer("9000", "", result.toString());
    } catch (JSONException e) {
      return answer("4000", e.getMessage(), "");
    }
  }

  private static Map<String, String> parseOrder(String orderInfo) {
    Map<String, String> order = new HashMap<>();
    if (orderInfo == null) {
      return order;
    }
    for (String pair : orderInfo.split("&")) {
      int eq = pair.indexOf('=');
      if (eq <= 0) {
        continue;
      }
      try {
        order.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      } catch (UnsupportedEncodingException | IllegalArgumentException e) {
        order.put(pair.substring(0, eq), pair.substring(eq + 1));
      }
    }
    return order;
  }

  private static Map<String, String> answer(String resultStatus, String memo, String result) {
    Map<String, String> map = new HashMap<>();
    map.put("resultStatus", resultStatus);
    map.put("memo", memo);
    map.put("result", result);
    return map;
  }
}
