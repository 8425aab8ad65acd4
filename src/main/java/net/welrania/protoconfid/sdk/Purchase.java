package net.welrania.protoconfid.sdk;

/**
 * A paid store purchase of one plan: its sku (the plan namespace), the store's purchase token and
 * order id.
 */
public class Purchase {
    private final String sku;
    private final String token;
    private final String orderId;

    public Purchase(String sku, String token, String orderId) {
        this.sku = sku;
        this.token = token;
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOrderId() {
        return orderId;
    }
}
