/*
 * Binds a chat message's article list to this layout's children. Child 0 is the head article,
 * whose views are found by id. Each later child is a second-level item: existing ones are reused
 * and missing ones are inflated. Surplus children are removed first. Each bound view is tagged
 * with its article and gets the listeners set beforehand.
 */
package app.im.ui.view;

import ak.im.task.ImageLoadTask;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.IMMessage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ArticleMultiView extends LinearLayout {

    public ArticleMultiView(Context context) {
        this(context, null);
    }

    public ArticleMultiView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArticleMultiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private OnClickListener articleClickListener;
    private OnLongClickListener articleLongClickListener;

    /**
     * Set both listeners before inflateArticles, which attaches the current values at bind time;
     * later changes reach only views bound afterwards.
     */
    public void setArticleClickListener(OnClickListener articleClickListener) {
        this.articleClickListener = articleClickListener;
    }

    public void setArticleLongClickListener(OnLongClickListener articleLongClickListener) {
        this.articleLongClickListener = articleLongClickListener;
    }

    public void inflateArticles(ChatMessage m) {
        // The layout is tagged with the whole message, while each child is tagged with its single
        // article.
        setTag(m);
        List<IMMessage.ArticleMsgInfo> data = m.getArticlesInfo();
        // With a null list the tag is still replaced, but the children keep their old content.
        if (data != null) {
            int childcount = getChildCount();
            int infoCount = data.size();
            if (childcount > infoCount) {
                // Removes from the end down to index infoCount inclusive, keeping the head view.
                // For example, 5 children and 3 articles remove indexes 4 and 3.
                for (int i = childcount - 1; i >= infoCount; i--) {
                    removeViewAt(i);
                }
            }
            childcount = getChildCount();//刷新最新childCount

            // 先把第一个item显示好
            View headView = getChildAt(0);
            headView.setOnClickListener(articleClickListener);
            headView.setOnLongClickListener(articleLongClickListener);
            // findViewById searches the whole layout and returns the first match, so only the head
            // view may contain these two ids.
            TextView tv_ma_title = (TextView) findViewById(R.id.tv_multi_title);
            ImageView iv_ma_img = (ImageView) findViewById(R.id.iv_multi_article_img);
            IMMessage.ArticleMsgInfo marticle = data.get(0);
            tv_ma_title.setText(marticle.title);
            headView.setTag(marticle);
            ImageLoadTask.displayImage(marticle.titleImgKey, iv_ma_img);
            Context context = getContext();
            LayoutInflater inflater = null;
            // Binds articles 1 onward. For example, 3 articles and 1 child inflate new views for
            // indexes 1 and 2.
            for (int i = 1; i < infoCount; i++) {
                IMMessage.ArticleMsgInfo item = data.get(i);
                View v;
                if (i < childcount) {
                    v = getChildAt(i);
                } else {//需要添加
                    if (inflater == null) {
                        // The inflater is looked up once, and only when a new view is needed.
                        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    }
                    // With a null parent, layout_* attributes on the item's root are dropped, and
                    // addView gives it default LinearLayout params.
                    v = inflater.inflate(R.layout.second_level_article_item, null, false);
                    addView(v);
                }
                v.setOnClickListener(articleClickListener);
                v.setOnLongClickListener(articleLongClickListener);
                TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
                ImageView iv_img = (ImageView) v.findViewById(R.id.iv_article_img);
                tv_title.setText(item.title);
                ImageLoadTask.displayImage(item.titleImgKey, iv_img);
                v.setTag(item);
            }
        }
    }


}
