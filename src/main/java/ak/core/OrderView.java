/*
 * Declares loading the order list and order details, buying again by brand, and teardown.
 */
package ak.core;

public interface OrderView {
    void loadOrders();

    void loadOrderDetails(String orderId);

    void buyAgain(String brand);

    void destroy();
}
