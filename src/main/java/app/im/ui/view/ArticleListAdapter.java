/*
 * Lists articles in a RecyclerView with a status footer as the last row. refreshData replaces the
 * list and addData appends to it, and both end by calling appendFooter. notifyLoadStatusChanged
 * stores loadStatus and redraws only the last row. The view type depends only on position, so the
 * list has to end with the footer for rows to bind to the right holder.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.IMMessage;
import ak.im.task.ImageLoadTask;
import app.utils.DateUtils;
import app.utils.Logger;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The last row is always drawn as the footer: an ArticleMsgInfo with a null articleId, appended only to a
 * non-empty list.
 */
public class ArticleListAdapter extends RecyclerView.Adapter
{

	private ArrayList<IMMessage.ArticleMsgInfo> articles;

	private Context context;

	private LayoutInflater inflater;

	/**
	 * -1 shows a blank footer, 1 "loading" and 2 "complete"; any other value leaves the footer
	 * text as it was.
	 */
	private int loadStatus = -1;

	private View.OnClickListener clickListener;

	/**
	 * A single footer object is created lazily and reused; it is recognized by its null articleId.
	 */
	private IMMessage.ArticleMsgInfo footerInfo;

	public ArticleListAdapter(Context context, ArrayList<IMMessage.ArticleMsgInfo> list)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		refreshData(list);
	}

	public void refreshData(ArrayList<IMMessage.ArticleMsgInfo> list)
	{
		if (list == null)
		{
			Logger.w("ArticleListAdapter", "channel is null cancel update");
		} else
		{
			if (articles == null)
			{
				// The first list is adopted by reference; later lists are copied into it.
				articles = list;
			} else
			{
				articles.clear();
				articles.addAll(list);
			}
			appendFooter();
			notifyDataSetChanged();
		}
	}

	private void appendFooter()
	{
		if (footerInfo == null)
		{
			footerInfo = new IMMessage.ArticleMsgInfo();
		}
		// An empty list gets no footer, so the count stays 0. A list that already ends in a
		// null-id item is not given a second footer.
		if (articles.size() == 0)
		{
			Logger.w("ArticleListAdapter", "empty do not add footer");
		} else if (articles.get(articles.size() - 1).articleId == null)
		{
			Logger.w("ArticleListAdapter", "had bottom do not add repeat");
		} else
		{
			articles.add(footerInfo);
		}
	}

	public void notifyLoadStatusChanged(int status)
	{
		this.loadStatus = status;
		// With an empty list this targets position -1.
		notifyItemChanged(getItemCount() - 1);
	}

	public void addData(ArrayList<IMMessage.ArticleMsgInfo> list)
	{
		if (list == null)
		{
			Logger.w("ArticleListAdapter", "channel is null cancel update");
		} else
		{
			if (articles == null)
			{
				articles = list;

				appendFooter();
				notifyDataSetChanged();
			} else
			{
				// The old footer, which is the last row, is removed before the new items are
				// appended, and appendFooter adds it back at the end. Example: 10 articles plus
				// the footer make 11 rows, so removeIndex is 10. Adding 5 gives 16 rows, and
				// positions 10 to 15 (6 rows) are reported as inserted.
				int removeIndex = getItemCount() - 1;
				if (removeIndex >= 0)
				{
					articles.remove(removeIndex);
					notifyItemRemoved(removeIndex);
				} else
				{
					// An empty list has no footer to remove, so insertion is reported from
					// position 0.
					removeIndex = 0;
				}

				articles.addAll(list);
				appendFooter();
				notifyItemRangeInserted(removeIndex, getItemCount() - removeIndex);
			}
		}
	}


	@Override public int getItemViewType(int position)
	{
		// The last row is type 2, the footer, and every other row is type 1.
		return position == getItemCount() - 1 ? 2 : 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if (1 == viewType)
		{
			// Inflating with a null parent means the layout params of the XML root are not
			// applied.
			View v = inflater.inflate(R.layout.article_list_item, null);
			return new ArticleViewHolder(v);
		} else
		{
			View v = inflater.inflate(R.layout.recycler_view_footer, null);
			return new FooterViewHolder(v);
		}
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if (1 == getItemViewType(position))
		{
			ArticleViewHolder articleViewHolder = (ArticleViewHolder) holder;
			IMMessage.ArticleMsgInfo articleMsgInfo = articles.get(position);

			articleViewHolder.titleText.setText(articleMsgInfo.title);

			// displayTime is preferred; when it is empty, updateTime is formatted as a date.
			if (TextUtils.isEmpty(articleMsgInfo.displayTime))
			{
				articleViewHolder.timeText.setText(DateUtils.getyyyyMMdd(context, articleMsgInfo.updateTime));
			} else
			{
				articleViewHolder.timeText.setText(articleMsgInfo.displayTime);
			}
			ImageLoadTask.displayImage(articleMsgInfo.titleImgKey, articleViewHolder.coverImage);
			articleViewHolder.itemView.setTag(articleMsgInfo);
			articleViewHolder.itemView.setOnClickListener(clickListener);
		} else
		{
			FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
			// The footer is redrawn from the shared loadStatus, not from the footer object's own
			// fields.
			if (loadStatus == -1)
			{
				footerViewHolder.footerText.setText("");
			} else if (1 == loadStatus)
			{
				footerViewHolder.footerText.setText(context.getString(R.string.loading));
			} else if (2 == loadStatus)
			{
				footerViewHolder.footerText.setText(context.getString(R.string.load_complete));
			}
		}

	}

	public void setClickListener(View.OnClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	@Override public int getItemCount()
	{
		// A null list counts as empty.
		return articles == null ? 0 : articles.size();
	}

	public static class FooterViewHolder extends RecyclerView.ViewHolder
	{

		TextView footerText;

		public FooterViewHolder(View v)
		{
			super(v);

			footerText = (TextView) v.findViewById(R.id.tv_footer);
		}
	}

	public static class ArticleViewHolder extends RecyclerView.ViewHolder
	{

		TextView titleText;
		ImageView coverImage;
		TextView timeText;

		View itemView;

		public ArticleViewHolder(View v)
		{
			super(v);

			titleText = (TextView) v.findViewById(R.id.tv_title);
			coverImage = (ImageView) v.findViewById(R.id.iv_article_img);
			timeText = (TextView) v.findViewById(R.id.tv_time);

			itemView = v;
		}
	}
}
