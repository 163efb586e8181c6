package net.aldavia.soundrecorder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A dialog with one button for each string of the item list, laid out in the given LinearLayout
 * orientation, under an optional title and message. A null title or message shows nothing. A click
 * on item i calls the listener's onClick(this, i).
 */
public class RecorderDialog extends Dialog implements View.OnClickListener {
    private LinearLayout mItemLayout;
    private DialogInterface.OnClickListener mListener;

    public RecorderDialog(Context context, int orientation, CharSequence title,
            ArrayList<String> items, CharSequence message) {
        super(context);
        if (title == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTitle(title);
        }
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            content.addView(messageView);
        }
        mItemLayout = new LinearLayout(context);
        mItemLayout.setOrientation(orientation);
        for (int i = 0; i < items.size(); i++) {
            Button item = new Button(context);
            item.setText(items.get(i));
            item.setTag(i);
            item.setOnClickListener(this);
            mItemLayout.addView(item);
        }
        content.addView(mItemLayout);
        setContentView(content);
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

    /**
     * Gives every item the background resource; a null text colour keeps the items' own.
     */
    public void setItemBackground(int resId, ColorStateList textColor) {
        for (int i = 0; i < mItemLayout.getChildCount(); i++) {
            Button item = (Button) mItemLayout.getChildAt(i);
            item.setBackgroundResource(resId);
            if (textColor != null) {
                item.setTextColor(textColor);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            mListener.onClick(this, (Integer) view.getTag());
        }
    }
}
