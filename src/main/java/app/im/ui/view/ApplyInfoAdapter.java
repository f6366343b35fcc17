/*
 * Shows application records in a RecyclerView, one apply_info_item row each. refresh replaces the
 * contents of the constructor's list in place and redraws everything. onBindViewHolder fills in
 * the time of day, the day, a status label, the applicant and a reason from the ApplyInfo at the
 * position.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.ApplyInfo;
import app.utils.DateUtils;
import app.utils.StringUtils2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class ApplyInfoAdapter extends RecyclerView.Adapter<ApplyInfoAdapter.ApplyInfoViewHolder>
{


	private Context context;
	private LayoutInflater inflater;
	@SuppressWarnings("FieldCanBeLocal") private String tag = "ApplyInfoAdapter";

	private ArrayList<ApplyInfo> applyInfos;

	public ApplyInfoAdapter(Context context, ArrayList<ApplyInfo> applyInfos)
	{
		this.context = context;
		this.applyInfos = applyInfos;
		inflater = LayoutInflater.from(this.context);
	}

	@Override public ApplyInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = inflater.inflate(R.layout.apply_info_item, parent, false);
		return new ApplyInfoViewHolder(v);
	}

	/**
	 * A null list is ignored. Otherwise the existing list object is emptied and refilled, so any
	 * other holder of that reference sees the new contents.
	 */
	public void refresh(ArrayList<ApplyInfo> applyList)
	{
		if (applyList != null)
		{
			applyInfos.clear();
			applyInfos.addAll(applyList);
			notifyDataSetChanged();
		}
	}

	@Override public void onBindViewHolder(ApplyInfoViewHolder holder, int position)
	{
		ApplyInfo applyInfo = applyInfos.get(position);
		// The same request timestamp is formatted twice, once as hours and minutes and once as the
		// day.
		holder.timeText.setText(DateUtils.getHM(applyInfo.getRequestTimestamp()));
		holder.dateText.setText(DateUtils.getDay(applyInfo.getRequestTimestamp()));
		// Calling equals on the constant keeps a null status safe. "applying", "passed" and
		// "rejected" each fill the apply_status_x template with their label, and any other status
		// blanks the text.
		if ("applying".equals(applyInfo.getStatus()))
		{
			holder.statusText.setText(String.format(StringUtils2.getStrByResId(R.string.apply_status_x), StringUtils2.getStrByResId(R.string.applying)));
		} else if ("passed".equals(applyInfo.getStatus()))
		{
			holder.statusText.setText(String.format(StringUtils2.getStrByResId(R.string.apply_status_x), StringUtils2.getStrByResId(R.string.assed)));
		} else if ("rejected".equals(applyInfo.getStatus()))
		{
			holder.statusText.setText(String.format(StringUtils2.getStrByResId(R.string.apply_status_x), StringUtils2.getStrByResId(R.string.ejected)));
		} else
		{
			holder.statusText.setText("");
		}
		holder.applicantText.setText(String.format(StringUtils2.getStrByResId(R.string.applicant_x), applyInfo.getName()));
		// The reason line is filled for every status, not only for rejected ones.
		holder.reasonText.setText(String.format(StringUtils2.getStrByResId(R.string.failure_reason_x), applyInfo.getSuggest()));
	}

	@Override public int getItemCount()
	{
		// A null list counts as empty.
		return applyInfos == null ? 0 : applyInfos.size();
	}


	public static class ApplyInfoViewHolder extends RecyclerView.ViewHolder
	{

		View itemView;
		TextView timeText;
		TextView dateText;
		TextView statusText;
		TextView applicantText;
		TextView reasonText;

		public ApplyInfoViewHolder(View itemView)
		{
			super(itemView);
			this.itemView = itemView;
			timeText = (TextView) itemView.findViewById(R.id.tv_time);
			dateText = (TextView) itemView.findViewById(R.id.tv_date);
			statusText = (TextView) itemView.findViewById(R.id.tv_status);
			applicantText = (TextView) itemView.findViewById(R.id.tv_applicant);
			reasonText = (TextView) itemView.findViewById(R.id.tv_des);

		}


	}
}
