/*
 * Binds purchase orders to list rows, each showing the finish day, an icon and description chosen
 * by order type, the item count and the amount paid. setData copies the given orders into the
 * adapter's own list and refreshes the view, and getView fills each row through a view holder. The
 * buy-again button is tagged with the order type for its listener. The row click listener is
 * attached only to buy-code orders, with the order stored as a keyed tag on the clickable view.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.AsimOrder;
import app.utils.DateUtils;
import app.utils.StringUtils2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OrderListAdapter extends BaseAdapter {

	private Context context;
	private List<AsimOrder> orders;
	private LayoutInflater inflater;
	/**
	 * This field is overwritten on every getView call, so it refers to the row being bound only
	 * while that call runs.
	 */
	OrderViewHolder holder;

	private final String tag="OrderListAdapter";
	private OnClickListener buyAgainListener;
	private OnClickListener orderClickListener;

	public OrderListAdapter(Context context) {
		this.context = context;
		orders = new ArrayList<AsimOrder>();
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Copies the given elements into the adapter's own list, so later changes to the caller's list
	 * are not seen until setData is called again; a null argument makes addAll throw.
	 */
	public void setData(List<AsimOrder> orders) {
		this.orders.clear();
		this.orders.addAll(orders);
		notifyDataSetChanged();
	}
	
	public void setBuyAgainButtonListener(OnClickListener buyAgainListener) {
		this.buyAgainListener = buyAgainListener;
	}
	
	public void setOrderClickListener(OnClickListener orderClickListener) {
		this.orderClickListener = orderClickListener;
	}
	
	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AsimOrder order = (AsimOrder) getItem(position);
		
		View view = convertView;
		if (view == null) {
			holder = new OrderViewHolder();
			// Inflated with the parent for layout parameters but not attached; attachToRoot must
			// be false inside an adapter.
			view = inflater.inflate(R.layout.order_item, parent, false);
			holder.view = view.findViewById(R.id.order_item_view);
			holder.buyAgainButton = (Button) view.findViewById(R.id.order_item_buy_again);
			holder.titleTimeText = (TextView) view.findViewById(R.id.order_item_title_time);
			holder.contentImage = (ImageView) view.findViewById(R.id.order_item_content_img);
			holder.descText = (TextView) view.findViewById(R.id.order_item_content_desc);
			holder.numberText = (TextView) view.findViewById(R.id.order_item_number);
			holder.payText = (TextView) view.findViewById(R.id.order_item_pay);
			view.setTag(holder);
		} else {
			holder = (OrderViewHolder) view.getTag();
		}
		// 复用的item也要绑定当前订单
		holder.view.setTag(R.id.order_item_content_img, order);
		// The listener is cleared first because a recycled row may still carry the one it got for
		// a buy-code order.
		holder.view.setOnClickListener(null);
		
		// Only buy-code orders get a row click listener; types other than the two checked here set
		// no icon or description.
		if ("order_type_buy_code".equals(order.getOrderType())) {
			holder.contentImage.setBackgroundResource(R.drawable.vip_order_code);
			holder.descText.setText(context.getString(R.string.order_list_buy_vip_code));
			
			if (this.orderClickListener != null) {
				holder.view.setOnClickListener(this.orderClickListener);
			}

		} else if ("order_type_charge_vip".equals(order.getOrderType())) {
			holder.contentImage.setBackgroundResource(R.drawable.vip_order_member);
			holder.descText.setText(context.getString(R.string.order_list_charge_vip));
		}
		
		// Tagging the button with the order type tells the shared buy-again listener which kind of
		// order to repeat.
		holder.buyAgainButton.setTag(order.getOrderType());
		holder.titleTimeText.setText(DateUtils.getDay(order.getFinishTime()));
		// Builds the text as prefix string + count + unit string, e.g. a count of 3 appears
		// between the two resource strings.
		holder.numberText.setText(
				context.getString(R.string.order_item_pay_count_total) +
				order.getCount() +
				context.getString(R.string.order_item_pay_count_unit));

		// Cash orders show the amount converted by StringUtils2.fromFenToYuan followed by the
		// currency unit; any other pay type shows the active_code string.
		if ("pay_type_cash".equals(order.getPayType())) {
			holder.payText.setText(
					StringUtils2.fromFenToYuan(order.getPayAmount()) +
					context.getString(R.string.order_item_pay_amount_monetary_unit));
		} else {
			holder.payText.setText(context.getString(R.string.active_code));
		}
		
		// Set on every bind, so recycled rows keep the same shared listener.
		if (buyAgainListener != null)
			holder.buyAgainButton.setOnClickListener(buyAgainListener);

		return view;
	}
	
	/**
	 * Holds the row's child views; view is the clickable area that carries the order as its keyed
	 * tag.
	 */
	private class OrderViewHolder {
		View view;
		Button buyAgainButton;
		TextView titleTimeText;
		ImageView contentImage;
		TextView descText;
		TextView numberText;
		TextView payText;
	}

}
