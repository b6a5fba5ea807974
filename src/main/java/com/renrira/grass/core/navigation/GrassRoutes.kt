/*
 * Holds the navigation route patterns as string constants. Segments in braces are arguments that a
 * caller fills in, and PayCenter also carries query arguments.
 */
package com.renrira.grass.core.navigation

object GrassRoutes {
    const val Login = "login"
    const val Main = "main"
    const val PlaneDemandList = "planeDemand/list"
    const val PlaneDemandPublish = "planeDemand/publish"
    const val PlaneDemandDetail = "planeDemand/detail/{demandNo}"
    /**
     * Takes two arguments, demand and then quote, and the order-pre route below uses the same pair
     * in the same order.
     */
    const val PlaneDemandQuoteDetail = "planeDemand/quote/{demand}/{quote}"
    const val PlaneDemandOrderPre = "planeDemand/orderPre/{demand}/{quote}"

    /**
     * orderNo and amount are path segments, while kind and businessNo travel as query parameters
     * after the question mark.
     */
    const val PayCenter =
        "pay/{orderNo}/{amount}?kind={kind}&businessNo={businessNo}"
    const val PlaneDemandPaySuccess = "planeDemand/paySuccess/{orderNo}"
    const val PlaneDemandRefundApply = "planeDemand/refundApply/{orderNo}"
    const val PlaneDemandRebookApply = "planeDemand/rebookApply/{orderNo}"
    const val PlaneDemandOrderDetail = "planeDemand/order/{orderNo}"
    const val PlaneDemandHelpList = "planeDemand/help"
    const val PlaneDemandRefundDetail = "planeDemand/refund/{refundNo}"
    const val PlaneDemandRebookDetail = "planeDemand/rebook/{rebookNo}"
    const val RebookPaymentRefreshKey = "rebook_payment_refresh"

    const val StationMessages = "stationMessages"

    const val Settings = "settings"
}
