/*
 * Holds one purchase order and lets Android pass it between components as a Parcel. It carries a
 * quantity, a paid amount, finish and expiry times, a payment type, an order type and a list of
 * strings. The Parcel constructor reads fields in exactly the order writeToParcel writes them, so
 * a field added to one must be added to the other at the same position. compareTo ranks orders by
 * finishTime descending, so sorting a list puts the most recently finished order first.
 */
package app.im.module;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AsimOrder implements Parcelable, Comparable<AsimOrder>{
    private String orderID = "";
    private long count = 0;// 购买数量
    private long payAmount = 0;// 支付金额
    private long finishTime = 0;// 订单已完成时间
    private String payType = "";// 支付方式
    private String orderType = "";// 订单类型
    /**
     * Null until set; writeToParcel passes it to writeList and the constructor reads it back with
     * readArrayList, so a null list comes back as null.
     */
    private List<String> activeCodeDetails = null;
    private long expTime = 0;//过期时间

    public AsimOrder(){}

    @SuppressWarnings("unchecked")
    protected AsimOrder(Parcel in) {
        orderID = in.readString();
        count = in.readLong();
        payAmount = in.readLong();
        finishTime = in.readLong();
        payType = in.readString();
        orderType = in.readString();
        // readArrayList rebuilds the list written by writeList at this same position. The class
        // loader given is used to resolve element classes, which for Strings needs nothing
        // special.
        activeCodeDetails = in.readArrayList(AsimOrder.class.getClassLoader());
        expTime = in.readLong();
    }

    /**
     * Android uses this to recreate orders from a Parcel through the protected constructor.
     */
    public static final Creator<AsimOrder> CREATOR = new Creator<AsimOrder>() {
        @Override
        public AsimOrder createFromParcel(Parcel in) {
            return new AsimOrder(in);
        }

        @Override
        public AsimOrder[] newArray(int size) {
            return new AsimOrder[size];
        }
    };

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String id) {
        this.orderID = id;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(long payAmount) {
        this.payAmount = payAmount;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public List<String> getActiveCodeDetails() {
        return activeCodeDetails;
    }

    public void setActiveCodeDetails(List<String> activeCodeDetails) {
        this.activeCodeDetails = activeCodeDetails;
    }

    public long getExpTime() {
        return expTime;
    }

    public void setExpTime(long expTime) {
        this.expTime = expTime;
    }

    @Override
    public int compareTo(AsimOrder o) {
        // Orders are sorted from greatest to smallest finish time
        int ret = 0;
        // A null argument leaves ret at 0, so null counts as equal instead of throwing. Example:
        // this finishTime 200 against 100 gives -1, placing this order ahead of the other.
        if (o != null) {
            if (this.finishTime > o.getFinishTime()) {
                ret = -1;
            } else if (this.finishTime < o.getFinishTime()) {
                ret = 1;
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        // Leaves out finishTime, expTime and the string list, so log lines built from it do not
        // show them.
        return "order id:" + this.orderID + " order type:" + this.orderType
                + " pay type:" + this.payType
                + " count:" + this.count
                + " amount:" + this.payAmount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderID);
        dest.writeLong(count);
        dest.writeLong(payAmount);
        dest.writeLong(finishTime);
        dest.writeString(payType);
        dest.writeString(orderType);
        dest.writeList(activeCodeDetails);
        dest.writeLong(expTime);
    }

}
