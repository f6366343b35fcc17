package app.im.ui.view;

import app.im.R;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of a new vote: one text field per option (two at the start) and, as the last child,
 * an "add an option" row that adds another field (up to MAX_OPTIONS). getChildCount() - 1 is so
 * the number of options.
 */
public class VoteOptionView extends LinearLayout {

    private static final int MIN_OPTIONS = 2;
    private static final int MAX_OPTIONS = 20;
    private static final int MAX_OPTION_LENGTH = 50;

    private final TextView addRow;

    public VoteOptionView(Context context) {
        this(context, null);
    }

    public VoteOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        addRow = new TextView(context);
        addRow.setText(R.string.ak_vote_add_option);
        addRow.setTextColor(getResources().getColor(R.color.main_green));
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        addRow.setPadding(pad, pad, pad, pad);
        addRow.setOnClickListener(v -> addOption());
        addView(addRow);
        for (int i = 0; i < MIN_OPTIONS; i++) {
            addOption();
        }
    }

    private void addOption() {
        int options = getChildCount() - 1;
        if (options >= MAX_OPTIONS) {
            return;
        }
        EditText edit = new EditText(getContext());
        edit.setSingleLine(true);
        edit.setHint(getContext().getString(R.string.ak_vote_option_hint, options + 1));
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_OPTION_LENGTH)});
        addView(edit, options, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addRow.setVisibility(options + 1 >= MAX_OPTIONS ? View.GONE : View.VISIBLE);
    }

    /**
     * The text of every option, in order (blank options included, trimmed).
     */
    public List<String> getCurrentOptions() {
        List<String> options = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                options.add(((EditText) child).getText().toString().trim());
            }
        }
        return options;
    }
}
