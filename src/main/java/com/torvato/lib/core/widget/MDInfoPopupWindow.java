/*
 * Shows an AlertDialog straight from the constructor, built according to PopupType: an item list,
 * a message with one button, a message with two buttons, or a single-choice list with two buttons.
 * This Dialog subclass only holds the context and settings, and the alert it shows is a separate
 * dialog. One listener handles item taps and button presses alike. The button labels are fixed
 * literals, not resources.
 */
package com.torvato.lib.core.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class MDInfoPopupWindow extends Dialog {

    public enum PopupType{
        LIST,INFO,CONFIRM, SINGLE_CHOICE
    }

    protected Context mContext = null;
    private DialogInterface.OnClickListener mlistener = null;
    private String title = null;
    private String[] list;
    private String body = null;
    private int locate = 0;
    private PopupType type;

    public MDInfoPopupWindow(Context context, PopupType _type, String _title, String _body,
                             int _resArrayId, int _locate, DialogInterface.OnClickListener listener ) {
        super(context);
        mContext = context;
        mlistener = listener;
        title = _title;
        body = _body;
        type = _type;
        locate = _locate;

        // -1 means no string array. The short constructor always passes -1, so LIST and
        // SINGLE_CHOICE built through it get a null item list.
        if(-1 != _resArrayId) {
            list = context.getResources().getStringArray(_resArrayId);
        }

        switch (type) {
            case LIST:
                createListPopup();
                break;
            case INFO:
                createInfoPopup();
                break;
            case CONFIRM:
                createConfirmPopup();
                break;
            case SINGLE_CHOICE:
                createSingleChoicePopup();
                break;
            default:
                break;
        }
    }
    
    public MDInfoPopupWindow(Context context, PopupType _type, String _title, String _body,
                             DialogInterface.OnClickListener listener ) {
        // Passes 0 as the checked index, which only matters for SINGLE_CHOICE.
        this(context, _type, _title, _body, -1, 0, listener);
    }

    private void createListPopup(){
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

        alert.setTitle(this.title);
        alert.setView(this.getCurrentFocus());
        // The listener's which argument is the tapped item's index.
        alert.setItems(list, mlistener);

        alert.show();
    }

    public void createInfoPopup() {
        AlertDialog.Builder alert_not_contained_data = new AlertDialog.Builder(mContext);

        alert_not_contained_data.setTitle(title);
        alert_not_contained_data.setMessage(body);
        alert_not_contained_data.setView(this.getCurrentFocus());
        // The positive button reports DialogInterface.BUTTON_POSITIVE as which.
        alert_not_contained_data.setPositiveButton("확인", mlistener);

        alert_not_contained_data.show();
    }

    public void createConfirmPopup() {
        AlertDialog.Builder alert_not_contained_data = new AlertDialog.Builder(mContext);

        alert_not_contained_data.setTitle(title);
        alert_not_contained_data.setMessage(body);
        alert_not_contained_data.setView(this.getCurrentFocus());
        // Both buttons share one listener, so it must tell BUTTON_POSITIVE from BUTTON_NEGATIVE by
        // the which argument.
        alert_not_contained_data.setPositiveButton("선택", mlistener);
        alert_not_contained_data.setNegativeButton("취소", mlistener);

        alert_not_contained_data.show();
    }

    public void createSingleChoicePopup(){
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

        alert.setTitle(this.title);
        alert.setView(this.getCurrentFocus());
        // locate is the item checked at first. Item taps report their index (0 or more), while the
        // buttons report the negative BUTTON_POSITIVE and BUTTON_NEGATIVE constants, so the sign
        // of which separates the two.
        alert.setSingleChoiceItems(list, locate, mlistener);
        alert.setPositiveButton("선택", mlistener);
        alert.setNegativeButton("취소", mlistener);

        alert.show();
    }
}
