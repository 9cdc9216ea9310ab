/*
 * Integer constants telling Alipay (1) and WeChat (2) payment types apart.
 */
package com.quatavio.modules.pay.paylib.consts;

public class PayType {
    /**
     * 阿里支付
     */
    public static final int TYPE_ALI = 1;
    /**
     * 微信支付
     */
    public static final int TYPE_WX = 2;

}
