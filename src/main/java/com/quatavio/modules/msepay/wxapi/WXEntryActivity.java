package com.quatavio.modules.msepay.wxapi;

import com.tencent.msepay.sdk.activity.WxResponseActivity;

/**
 * 微信平台返回 Activity，处理逻辑全部由 SDK 基类提供
 */
public class WXEntryActivity extends WxResponseActivity {
}
