/*
 * Holds one pending order's fields and a login callback in static fields, so every caller in the
 * process reads and writes the same single set. Each setter overwrites the previous value and
 * nothing clears it. A getter therefore returns null until its setter has been called, and after
 * that it returns the last value set, even one from an earlier order.
 */
package tw.talmetro.g18sdk.payment;

import tw.talmetro.g18sdk.ILoginCallBack;

public class OrderCallBackObject {

    /**
     * Because the field is static, a later call to setiLoginCallBack replaces the callback for
     * every reader.
     */
    private static ILoginCallBack iLoginCallBack;
    private static String gameorderno;
    private static String gameid;
    private static String cpextend;
    private static String itemname;
    /**
     * Price and quantity are kept as text, not numbers, so nothing is parsed or range-checked
     * here; any reader has to convert them itself.
     */
    private static String price;
    private static String quantity;
    private static String itemid;
    private static String orderid;
    private static String platform;

    public static ILoginCallBack getiLoginCallBack() {
        return iLoginCallBack;
    }

    public static void setiLoginCallBack(ILoginCallBack iLoginCallBack) {
        OrderCallBackObject.iLoginCallBack = iLoginCallBack;
    }

    public static String getGameOrderNo() {
        return gameorderno;
    }

    public static void setGameOrderNo(String gameorderno) {
        OrderCallBackObject.gameorderno = gameorderno;
    }

    public static String getGameId() {
        return gameid;
    }

    public static void setGameId(String gameid) {
        OrderCallBackObject.gameid = gameid;
    }

    public static String getPrice() {
        return price;
    }

    public static void setPrice(String price) {
        OrderCallBackObject.price = price;
    }

    public static String getQuantity() {
        return quantity;
    }

    public static void setQuantity(String quantity) {
        OrderCallBackObject.quantity = quantity;
    }

    public static String getItemId() {
        return itemid;
    }

    public static void setItemId(String itemid) {
        OrderCallBackObject.itemid = itemid;
    }

    public static String getOrderId() {
        return orderid;
    }

    public static void setOrderId(String orderid) {
        OrderCallBackObject.orderid = orderid;
    }

    public static String getItemName() {
        return itemname;
    }

    public static void setItemName(String itemname) {
        OrderCallBackObject.itemname = itemname;
    }

    public static String getCpExtend() {
        return cpextend;
    }

    public static void setCpExtend(String cpextend) {
        OrderCallBackObject.cpextend = cpextend;
    }

    public static String getPlatform() {
        return platform;
    }

    public static void setPlatform(String platform) {
        OrderCallBackObject.platform = platform;
    }

}
