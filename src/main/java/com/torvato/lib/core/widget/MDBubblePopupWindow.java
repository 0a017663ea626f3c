/*
 * A bubble-shaped popup that builds its own layout. It fills a content row with one image button
 * per entry of a TypedArray and reports taps to mOnPopupItemClickListener. onCreate installs the
 * inflated root through the parent's setContentView, while this class's override throws, so no
 * other content can replace it. The two pre-show hooks swap the top and bottom arrow strips
 * depending on how the popup is shown. Every tap dismisses the popup, and dismissing recycles the
 * stored array.
 */
package com.torvato.lib.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvato.lib.R;

public class MDBubblePopupWindow extends MDPopupWindow {

    LinearLayout bubbleTopArrow;
    LinearLayout bubbleBottomArrow;
    LinearLayout bubbleTopNormal;
    LinearLayout bubbleBottomNormal;
    LinearLayout bubbleContent;
    ImageView bubbleTitleView;
    TypedArray mTypedArray;

    /**
     * The listener receives the button's id, which is its index in the array, and its tag, which
     * is the drawable resource id, as the third argument. An untagged view reports 0. The popup is
     * dismissed even when no listener is set.
     */
    private View.OnClickListener OnClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != mOnPopupItemClickListener) {
                Object o = v.getTag();
                int groupPosition = 0;
                if (null != o)
                    groupPosition = (Integer) o;
                mOnPopupItemClickListener.onClick(v, v.getId(), groupPosition);
            }
            dismiss();
        }
    };

    public MDBubblePopupWindow(View anchor) {
        super(anchor);
    }

    @Override
    protected void onCreate() {
        // Calls the parent directly because this class's own setContentView throws.
        super.setContentView(genRoot());
    }

    /**
     * Inflates with the anchor's context. The bubble fields stay null until this runs from
     * onCreate, so the pre-show hooks and both setters depend on onCreate having run first.
     */
    private View genRoot() {
        LayoutInflater inflater = (LayoutInflater) this.anchor.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.bubble_popup, null);
        bubbleTitleView = (ImageView) root.findViewById(R.id.bubbleTitleView);
        bubbleTopArrow = (LinearLayout) root.findViewById(R.id.bubbleTopArrow);
        bubbleTopNormal = (LinearLayout) root.findViewById(R.id.bubbleTopNormal);
        bubbleContent = (LinearLayout) root.findViewById(R.id.bubbleContent);
        bubbleBottomNormal = (LinearLayout) root.findViewById(R.id.bubbleBottomNormal);
        bubbleBottomArrow = (LinearLayout) root.findViewById(R.id.bubbleBottomArrow);
        return root;
    }

    @Override
    public void setContentView(View root) {
        throw new NotSupportException("setContentView not support exception!");
    }

    @Override
    protected void onPreShowAsDropDown() {
        bubbleTopArrow.setVisibility(View.VISIBLE);
        bubbleTopNormal.setVisibility(View.GONE);
        bubbleBottomNormal.setVisibility(View.VISIBLE);
        bubbleBottomArrow.setVisibility(View.GONE);
    }

    @Override
    protected void onPreShowAtLocation() {
        bubbleTopArrow.setVisibility(View.GONE);
        bubbleTopNormal.setVisibility(View.VISIBLE);
        bubbleBottomNormal.setVisibility(View.GONE);
        bubbleBottomArrow.setVisibility(View.VISIBLE);
    }

    /**
     * The first dismiss recycles the array given to setImageDrawableData. After that neither it nor
     * getTypedArray's result may be read.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (null != mTypedArray) {
            mTypedArray.recycle();
            mTypedArray = null;
        }
    }

    public TypedArray getTypedArray() {
        return mTypedArray;
    }

    public boolean setImageDrawableData(TypedArray typedArray) {
        if (null != typedArray) {
            int size = typedArray.length();
            // Clears the old buttons first, so calling this again replaces the row and doesn't add
            // to it.
            bubbleContent.removeAllViews();
            for (int i = 0; i < size; i++) {
                // An entry with no resource gives 0, and setBackgroundResource(0) leaves that
                // button with no background.
                int resId = typedArray.getResourceId(i, 0);
                ImageButton imgView = new ImageButton(bubbleContent.getContext());
                imgView.setBackgroundResource(resId);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                imgView.setLayoutParams(lp);
                // Example: the third entry gets id 2, and the click handler passes that value as
                // the listener's second argument.
                imgView.setId(i);
                imgView.setTag(resId);
                imgView.setOnClickListener(OnClickEvent);
                bubbleContent.addView(imgView);
            }
            mTypedArray = typedArray;
            return true;
        }
        // A null array leaves the content untouched, and this path also returns true, so the
        // result never signals failure.
        return true;
    }

    public boolean setTitleImage(int resId) {
        bubbleTitleView.setImageResource(resId);
        return true;
    }
}
