/*
 * Holds one order as text fields plus an optional mutable list of line items; buyerName is the
 * only field that cannot be null.
 */
package com.pellelix.bean

data class Orderinfo(
    /**供货商名称*/
    var shopName: String?,
    /**收货人名字*/
    var buyerName: String,
    /**收货人电话*/
    var buyerMobile: String?,
    /**订单总价格*/
    var orderTotal: String?,
    /**订单编号*/
    var orderNumber: String?,
    /**订单时间*/
    var orderTime: String?,
    /**备注*/
    var remark: String?,
    val codeSingleNo: String?,
    var goodList: MutableList<OrderGood>?
) {
    /**
     * Quantities and prices are kept as strings, so totalPrice is stored as given and not computed
     * from buyNumber and unitPrice.
     */
    data class OrderGood(
        var goodName: String?,
        var buyNumber: String?,
        var unit: String?,
        var unitPrice: String?,
        var totalPrice: String?
    )
}
