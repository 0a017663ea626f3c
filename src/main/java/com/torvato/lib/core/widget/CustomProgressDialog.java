/*
 * A dialog that shows download progress in bytes and percent, plus a title, a file name and a
 * cancel button. The constructor inflates the layout and binds every view before any setter runs,
 * and the cancel listener is attached to the image button. Call setMax before setProgress: the
 * percent text is only computed once both values are positive. setTxt and setProgress write the
 * same text view, so the last caller wins.
 */
package com.torvato.lib.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.core.util.StringUtil;

import java.text.NumberFormat;

public class CustomProgressDialog extends Dialog {
    final Context mContext;
    private ImageButton cancelButton;
    private ProgressBar mProgressBar;
    private TextView mDialogTitle;
    private TextView mProgressTxt;
    private TextView mProgressByteTxt;
    private TextView mProgressPercentTxt;
    private TextView mFileNameTxt;
    private int mCurPos = 0;
    private int mMaxPos = 0;
    private int mProgressPercent = 0;

    public CustomProgressDialog(Context context, int resTitle, View.OnClickListener cancelListener) {
        super(context);
        mContext = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_progress);
        mDialogTitle = (TextView) findViewById(R.id.dialog_slideshow_title);
        mDialogTitle.setText(resTitle);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
        mProgressTxt = (TextView) findViewById(R.id.loading_progressbar_text);
        mProgressByteTxt = (TextView) findViewById(R.id.loading_progressbar_byte_text);
        mProgressPercentTxt = (TextView) findViewById(R.id.loading_progressbar_percent_text);
        cancelButton = (ImageButton) findViewById(R.id.dialog_slideshow_buttonCancel);
        mFileNameTxt = (TextView) findViewById(R.id.fileName_text);
        cancelButton.setOnClickListener(cancelListener);
    }

    /**
     * A null string leaves the current text unchanged.
     */
    public void setTxt(String str) {
        if (null != str) {
            mProgressTxt.setText(str);
        }
    }

    public void setProgress(int progress) {
        mCurPos = progress;
        // Guards against dividing by zero. If either value is zero, the percent text keeps its
        // previous value while the bar and byte text still update.
        if (mCurPos > 0 && mMaxPos > 0) {
            // Converting to double before dividing avoids integer division, which would give 0 for
            // any partial progress. Example: 512 of 2048 gives 0.25 * 100 = 25, shown as "25%".
            // The cast truncates, so 2047 of 2048 shows 99.
            mProgressPercent = (int) ((double) mCurPos / mMaxPos * 100.0);
            String curPercent = String.format(mContext.getString(R.string.downloading_percent), mProgressPercent + "%");
            mProgressPercentTxt.setText(curPercent);
        }

        mProgressBar.setProgress(mCurPos);
        // Uses the default locale's grouping, so in an English locale 1234567 becomes "1,234,567"
        // and the text reads "1,234,567/2,048,000 byte".
        NumberFormat nFormat = NumberFormat.getNumberInstance();
        String converted_progress = nFormat.format(mCurPos);
        String converted_max = nFormat.format(mMaxPos);
        StringBuilder sb = new StringBuilder(converted_progress);
        sb.append("/").append(converted_max).append(" byte");
        // This replaces any text set earlier through setTxt.
        mProgressTxt.setText(sb);
        mProgressTxt.invalidate();
    }

    public void setMax(int max) {
        mMaxPos = max;
        mProgressBar.setMax(max);
        // The total goes to StringUtil as a decimal string, and its formatted result goes on a
        // separate label from the running byte counter.
        mProgressByteTxt.setText(StringUtil.changeSize2FormattedSize(String.valueOf(max)));
        mProgressByteTxt.invalidate();
    }

    public void setFileName(String fileName) {
        // Nothing changes when either the name or the context is null.
        if (null != fileName && null != mContext) {
            mFileNameTxt.setText(mContext.getString(R.string.fileinfo_name) + " " + fileName);
        }
    }
}
