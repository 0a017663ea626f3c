/*
 * Screen that lists recorded home-monitor files for a chosen date range and camera. On create it
 * builds the views and asks the server for the USB camera list, which camListListener stores in
 * mCameraHeader behind an extra all-cameras entry. The search icon clears mBrowseHeader and calls
 * startDownload. The activity's own OnBrowserListener methods append each returned page, and
 * moreBrowseData asks for the next page as the list scrolls. Tapping a file stores its position
 * and calls getSession, and sessionListener then opens HomeMonitorPlayer. Each request needs a
 * logged-in application, otherwise the login list is opened with request code 100.
 */
package com.torvato.ui.homemonitor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.Header;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.IHeader;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.core.widget.MDListView;
import com.torvato.lib.core.widget.WaitDialog;
import com.torvato.lib.xml.BrowserTaskManager;
import com.torvato.lib.xml.HomeMonitoringTask;
import com.torvato.lib.xml.OnBrowserListener;
import com.torvato.lib.xml.XMLProtocol;
import com.torvato.lib.xml.vo.CamInfoData;
import com.torvato.lib.xml.vo.MjpegRecData;
import com.torvato.ui.MDBrowseActivity;
import com.torvato.ui.MyData;
import com.torvato.ui.adapter.CameraSelectAdapter;
import com.torvato.ui.setting.SettingServerList;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeMonitorSearch extends MDBrowseActivity implements View.OnClickListener, OnBrowserListener<IHeader>, CamChangeDialog.CamChangeListener {

    /**
     * Index into mBrowseHeader's content list of the file last tapped. The list listener sets it
     * before getSession, and sessionListener reads it once the session check succeeds.
     */
    private int mPosition = 0;

    /**
     * Camera picked in CamChangeDialog through onChanage. While it is null, startDownload sends
     * "Null" as searchModel, which is the same value the all-cameras entry carries.
     */
    private CamInfoData mSelectedCam = null;

    /**
     * Date texts on the main screen. showDate parses these texts back through dateFormat to fill
     * the range dialog, so they must stay in a form dateFormat accepts.
     */
    private TextView mStartDateView;
    private TextView mEndDateView;

    /**
     * Built lazily in viewChange over mBrowseHeader's own content list, so clearing or appending
     * to that list and then notifying updates the rows without a new adapter.
     */
    private HomeItemAdapter mHomeAdapter;
    private MDListView iMDListView;

    /**
     * Date range dialog. setUI creates an empty AlertDialog here so that showDate's first
     * isShowing call has an object; each showDate call replaces it with a freshly built dialog.
     */
    private View mCustomDateLayout;
    private Dialog mCustomDateViewDialog;
    private Button mCamSelect;

    /**
     * At most one date picker is referenced; any previous picker is cancelled and cleared before a
     * new one is assigned.
     */
    private DatePickerDialog mDatePickerDialog;

    /**
     * Views of the range start inside the inflated date layout, rebuilt on every showDate call.
     * Their year, month and day texts hold the working value until OK copies it out.
     */
    private LinearLayout mFirstDateLayout;
    private TextView mFirstYearView;
    private TextView mFirstMonthView;
    private TextView mFirstDayView;
    private TextView mFirstCharView;

    /**
     * Views of the range end, handled the same way as the start group above.
     */
    private LinearLayout mLastDateLayout;
    private TextView mLastYearView;
    private TextView mLastMonthView;
    private TextView mLastDayView;
    private TextView mLastCharView;

    /**
     * Range sent as periodStart and periodStop. setUI sets it to firstDayOfYear through
     * currentDayOfYear, and it changes only when OK in the date dialog passes the compare check.
     */
    private String searchFirstDate;
    private String searchLastDate;

    private HomeMonitorUtil mHomeMonitorUtil = new HomeMonitorUtil();

    private TextView mTitleView;
    private ImageButton mBtnTopBack;

    protected ImageView mSearchImageView;

    /**
     * Camera entries shown by the selection dialog. The adapter is built directly on this header's
     * content list, so the header is cleared and refilled in place and never replaced. After a
     * successful load, index 0 is the synthetic all-cameras entry.
     */
    private Header mCameraHeader = new Header();
    private CameraSelectAdapter mCameraSelectAdapter = null;
    /**
     * Created on the first camera-button tap that finds entries and reused after that. Callbacks
     * test it for null before they refresh it.
     */
    private CamChangeDialog mCameraListDialog;

    /**
     * One progress dialog shared by every request. Each callback dismisses it and sets it to null,
     * which is how later code tells that no request is waiting.
     */
    private WaitDialog mWaitDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView. Android throws if a window
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home_monitoring_search);
        Logger.d("::onCreate]");
        // Sets the inherited transfer mode to the NAS value before any request is made.
        mTransferMode = EnumClass.TransferMode.TRANSFER_NAS;
        // setUI must run before setEvent, because setEvent attaches listeners to mBtnTopBack and
        // mCamSelect, which setUI looks up.
        setUI();
        setEvent();

        // The camera list is loaded first. The search and camera buttons only show a toast until
        // this list has entries.
        getUsbCamList();
    }

    @Override
    protected void onDestroy() {
        // Closes every dialog the activity still holds so none stays attached to a destroyed
        // window.
        if(mWaitDialog != null) {
            mWaitDialog.cancel();
            mWaitDialog = null;
        }
        if(mDatePickerDialog != null) {
            mDatePickerDialog.cancel();
            mDatePickerDialog = null;
        }
        if(mCustomDateViewDialog != null) {
            mCustomDateViewDialog.dismiss();
        }
        if(mCameraListDialog != null) {
            mCameraListDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Dismisses the progress dialog and asks BrowserTaskManager to cancel its task, so that no
        // reply is handled for a closing screen.
        if(mWaitDialog != null) {
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }
        BrowserTaskManager.cancel();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 is the one passed to SettingServerList.startAccountForResult. A successful
        // login reloads the camera list, and any other result leaves the screen as it is.
        if(100 == requestCode) {
            if(RESULT_OK == resultCode) {
                getUsbCamList();
            }
        }
    }

    /**
     * Sends "homeMon.getUsbList" with the home-monitor cookie store and routes the reply to
     * camListListener. An earlier wait dialog is dismissed first, so the field never drops a
     * dialog that is still showing.
     */
    protected void getUsbCamList() {
        if(application.isLoginState() == true) {
            if(mWaitDialog != null) {
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }

            mWaitDialog = WaitDialog.show(this, -1, R.string.home_camera_receive, true);
            mWaitDialog.setCancelable(true);

            // Cancelling the wait dialog with back cancels the network task. camListListener then
            // gets a failure and, for CANCELLED, finishes the screen.
            mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BrowserTaskManager.cancel();
                }
            });

            HomeMonitoringTask browseTask = new HomeMonitoringTask(this, 0, camListListener, false);
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("action", "homeMon.getUsbList");

            browseTask.setCookieStore(application.getHomeMonitorCookieStore());
            browseTask.genParams(hash);

            BrowserTaskManager.startDownload(browseTask);
        }
        else {
            // Without a login the login list opens instead. onActivityResult retries this method
            // when that screen returns RESULT_OK.
            SettingServerList.startAccountForResult(this, 100, SettingServerList.LIST_MODE_LOGIN);
        }
    }

    /**
     * Checks with "main.checkSession" that the home-monitor session is still valid before
     * playback, using the same cookie store. Its reply goes to sessionListener, and the login list
     * opens instead when not logged in.
     */
    public void getSession() {
        if(application.isLoginState()) {
            mWaitDialog = WaitDialog.show(this, -1, R.string.home_list_item_loading, true);
            mWaitDialog.setCancelable(true);

            mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BrowserTaskManager.cancel();
                }
            });

            mWaitDialog.show();

            HomeMonitoringTask browseTask = new HomeMonitoringTask(this, 0, sessionListener, false);
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("action", "main.checkSession");

            browseTask.setCookieStore(application.getHomeMonitorCookieStore());
            browseTask.genParams(hash);

            BrowserTaskManager.startDownload(browseTask);
        }
        else {
            SettingServerList.startAccountForResult(this, 100, SettingServerList.LIST_MODE_LOGIN);
        }
    }

    /**
     * Handles replies to the camera-list request only. File-list replies go to the activity's own
     * listener methods, so the two kinds of results never mix in one header.
     */
    OnBrowserListener<IHeader> camListListener = new OnBrowserListener<IHeader>() {

        @Override
        public void onDownloadFail(XMLProtocol.NetworkErrorType error, String strError, XMLProtocol.NetworkErrorCode eErrorCode, int startIndex, int requestCnt, int totalCnt, HashMap<String, String> params, Object obj) {
            // On any failure the camera list is emptied and the dialog refreshed before the error
            // type is handled, so the dialog does not keep showing the old cameras.
            mCameraHeader.contentDataClear();
            mCameraHeader.setTotlaContents(0);
            mCameraHeader.setNumberReturned(0);

            if(mCameraSelectAdapter != null && mCameraListDialog != null) {
                mCameraSelectAdapter.notifyDataSetChanged();
                mCameraListDialog.setItemChecked(0);
            }

            if(mWaitDialog!=null){
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }

            // CANCELLED closes the screen and NETWORK_RETRY reissues the request. CLIENT_ERROR
            // shows InfoDialog with this listener, whose two buttons call back here with
            // NETWORK_RETRY or CANCELLED. Types not listed only clear the list and relabel the
            // button.
            switch(error){
                case CANCELLED:
                    finish();
                    break;
                case NETWORK_RETRY:
                    getUsbCamList();
                    break;
                case CLIENT_ERROR:
                    InfoDialog infoDialog = new InfoDialog(HomeMonitorSearch.this,
                            R.string.network_connected_error,
                            this,
                            strError,
                            eErrorCode,
                            startIndex,
                            requestCnt,
                            totalCnt,
                            params,
                            obj);
                    infoDialog.show();
                    break;
                case CONNECT3G_NO:
                    application.ToastShow(HomeMonitorSearch.this, R.string.home_mon_3g_cancel_msg, Toast.LENGTH_LONG);
                    finish();
                    break;
                case SERVER_400_ERROR:
                case SERVER_ERROR_CODE:
                    ServerErrorDialog serverErrorDialog = new ServerErrorDialog(HomeMonitorSearch.this, strError);
                    serverErrorDialog.show();
                    break;
                case HOME_MONITOR_SESSION_ERROR:
                    FinishDialog finishDialog = new FinishDialog(HomeMonitorSearch.this, R.string.network_error_title, getString(R.string.network_session_error));
                    finishDialog.show();
                    break;
            }

            // Whatever the error, the camera button shows the empty-list text.
            if(mCamSelect != null) {
                mCamSelect.setText(R.string.usb_camlist_empty);
            }
        }

        @Override
        public void onDownloadSuccess(IHeader object, int startIndex, int requestCnt, int returnCnt, int totalCnt, HashMap<String, String> params, Object obj) {
            // Fills mCameraHeader from the reply. For example, a reply with 3 cameras and total 3
            // leaves 4 entries, total 4 and returned 4, with the all-cameras entry at index 0.
            if(object != null) {
                Header addData = (Header)object;
                ArrayList<IData> data = addData.getContentData();
                mCameraHeader.contentDataClear();

                // An empty reply still gets the all-cameras entry, so searching stays possible and
                // sends searchModel "Null".
                if(data != null && data.size() <= 0) {
                    CamInfoData camListAll = new CamInfoData();
                    camListAll.usbVideoNum = "Null";
                    camListAll.usbCambrand = getString(R.string.all_camera_name);
                    camListAll.usbCamName = getString(R.string.all_camera_name);
                    camListAll.portNum = null;
                    camListAll.recordingPath = null;

                    mCameraHeader.addContentData(camListAll);
                    mCameraHeader.setTotlaContents(1);
                    mCameraHeader.setNumberReturned(1);

                    if(mCamSelect != null) {
                        mCamSelect.setText(R.string.all_camera_name);
                    }
                }
                else {
                    CamInfoData camListAll = new CamInfoData();
                    camListAll.usbVideoNum = "Null";
                    camListAll.usbCambrand = getString(R.string.all_camera_name);
                    camListAll.usbCamName = getString(R.string.all_camera_name);
                    camListAll.portNum = null;
                    camListAll.recordingPath = null;

                    mCameraHeader.addContentData(camListAll);
                    // Counts are the server's plus one for the synthetic entry. Server cameras
                    // follow it, so each server index is shifted by one in the dialog.
                    mCameraHeader.setTotlaContents(addData.getTotalContents() + 1);
                    mCameraHeader.setNumberReturned(addData.getNumberReturned() + 1);
                    mCameraHeader.addContentData(data);

                    if(mCamSelect != null) {
                        mCamSelect.setText(R.string.all_camera_name);
                    }
                }
            }
            else {
                // A null reply object leaves no entries, so the camera and search buttons show the
                // empty-list toast.
                mCameraHeader.contentDataClear();
                mCameraHeader.setTotlaContents(0);
                mCameraHeader.setNumberReturned(0);
            }

            // The dialog exists only after the first camera-button tap. Its checked row returns to
            // index 0 after every reload.
            if(mCameraSelectAdapter != null && mCameraListDialog != null) {
                mCameraSelectAdapter.notifyDataSetChanged();

                mCameraListDialog.setItemChecked(0);
            }

            if(mWaitDialog!=null){
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }
        }

        @Override
        public void onTotalNoMatches(int oldTotal, int newTotal, HashMap<String, String> params, Object obj) {
            // Acts only when the previous total was nonzero. With oldTotal 0 nothing is cleared,
            // and the wait dialog is left as it is.
            if(oldTotal != 0) {
                mCameraHeader.contentDataClear();
                mCameraHeader.setTotlaContents(0);
                mCameraHeader.setNumberReturned(0);

                if(mCameraSelectAdapter != null && mCameraListDialog != null) {
                    mCameraSelectAdapter.notifyDataSetChanged();
                    mCameraListDialog.setItemChecked(0);
                }

                if(mWaitDialog!=null){
                    mWaitDialog.dismiss();
                    mWaitDialog = null;
                }
            }
        }
    };

    /**
     * Reply to the session check started by a file tap. Success opens the player for mPosition,
     * and any failure ends in FinishDialog.
     */
    OnBrowserListener<IHeader> sessionListener = new OnBrowserListener<IHeader>() {

        @Override
        public void onTotalNoMatches(int oldTotal, int newTotal, HashMap<String, String> params, Object obj) {
        }

        @Override
        public void onDownloadSuccess(IHeader object, int startIndex,
                                      int requestCnt, int returnCnt, int totalCnt,
                                      HashMap<String, String> params, Object obj) {
            if(mWaitDialog!=null){
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }

            // The size checks cover a list that changed between tap and reply. For example,
            // mPosition 5 with 3 items opens nothing.
            ArrayList<IData> data = mBrowseHeader.getContentData();

            if(data != null && data.size() > 0 && data.size() > mPosition) {
                IData recData = data.get(mPosition);

                // Only MjpegRecData items open the player, and other IData types are ignored.
                // putExtra accepts the object only as Serializable or Parcelable, so the type must
                // remain one of these.
                if (recData instanceof MjpegRecData) {
                    MjpegRecData mjpegRecData = (MjpegRecData) recData;

                    Intent intent = new Intent(HomeMonitorSearch.this, HomeMonitorPlayer.class);
                    intent.putExtra("home_monitor_play.rec.data", mjpegRecData);
                    startActivity(intent);
            }
        }
    }

        @Override
        public void onDownloadFail(XMLProtocol.NetworkErrorType error, String strError, XMLProtocol.NetworkErrorCode eErrorCode, int startIndex, int requestCnt, int totalCnt, HashMap<String, String> params, Object obj) {
            // Every failure type, including a cancel from the wait dialog, ends in the dialog that
            // logs out.
            if(mWaitDialog!=null){
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }
            FinishDialog finishDialog = new FinishDialog(HomeMonitorSearch.this, R.string.network_error_title, getString(R.string.network_session_error));
            finishDialog.show();
        }
    };

    @Override
    protected void setEvent() {
        mBtnTopBack.setOnClickListener(this);
        mCamSelect.setOnClickListener(this);
    }

    @Override
    protected void setUI() {
        mTitleView = (TextView)findViewById(R.id.top_title_view);
        mTitleView.setText(R.string.recorded_file);

        mBtnTopBack = (ImageButton)findViewById(R.id.top_btn_back);
        mSearchImageView = (ImageView)findViewById(R.id.top_btn_search);
        // INVISIBLE hides the top search button but keeps its space in the bar.
        mSearchImageView.setVisibility(View.INVISIBLE);

        mStartDateView = (TextView)findViewById(R.id.home_monitoring_search_startdate);
        mEndDateView = (TextView)findViewById(R.id.home_monitoring_search_enddate);
        mCamSelect = (Button)findViewById(R.id.cameralist);

        LinearLayout mSearchTimeLayout = (LinearLayout)findViewById(R.id.home_monitoring_search_text);
        ImageView mFileSearchImageView = (ImageView)findViewById(R.id.home_monitoring_searchImageView);

        // Both views route to onClick: the date text opens showDate and the icon starts a search.
        mSearchTimeLayout.setOnClickListener(this);
        mFileSearchImageView.setOnClickListener(this);

        mCustomDateViewDialog = new AlertDialog.Builder(this).create();
        iMDListView = (MDListView) findViewById(R.id.homeMonitoringListView);

        // The range defaults to the start of the current year through today, as computed by
        // HomeMonitorUtil.
        searchFirstDate = mHomeMonitorUtil.firstDayOfYear();
        mStartDateView.setText(searchFirstDate);

        searchLastDate = mHomeMonitorUtil.currentDayOfYear();
        mEndDateView.setText(searchLastDate);

        mBrowseHeader = new Header();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id, because one listener serves the back button, the camera button,
        // the date text and the search icon.
        int item = v.getId();

        if(R.id.home_monitoring_search_text == item) {
            showDate();
        }
        else if(R.id.top_btn_back == item) {
            finish();
        }
        else if(R.id.cameralist == item) {
            // The dialog opens only when camera entries exist, and an empty list shows a toast
            // instead.
            if(mCameraHeader != null && mCameraHeader.getContentData() != null && mCameraHeader.getContentData().size() > 0) {
                if(mCameraListDialog == null) {
                    // Adapter and dialog are built once over mCameraHeader's live list. Later
                    // reloads refresh them through notifyDataSetChanged.
                    mCameraSelectAdapter = new CameraSelectAdapter(this, R.layout.view_change_item, mCameraHeader.getContentData());
                    mCameraListDialog = new CamChangeDialog(this, R.string.camera_list, mCameraSelectAdapter);
                    mCameraListDialog.setCamChangeListener(this);
                }

                mCameraListDialog.show();
            }
            else {
                application.ToastShow(this, R.string.usb_camlist_empty, Toast.LENGTH_LONG);
            }
        }
        else if(R.id.home_monitoring_searchImageView == item) {
            // A new search empties the current results and refreshes the list before the request,
            // so old rows do not stay visible under the wait dialog.
            if(mBrowseHeader != null) {
                mBrowseHeader.contentDataClear();
            }

            if(mHomeAdapter != null) {
                mHomeAdapter.notifyDataSetChanged();
            }
            if(mCameraHeader != null && mCameraHeader.getContentData() != null && mCameraHeader.getContentData().size() > 0) {
                // Every search begins at page 0. Later pages are requested by moreBrowseData.
                startDownload(0);
            }
            else {
                application.ToastShow(this, R.string.usb_camlist_empty, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    protected void getLocalData(int startingIndex) {
    }

    @Override
    protected void startDownload(int startingIndex) {
        if(application.isLoginState() == true) {
            mWaitDialog = WaitDialog.show(this, -1, R.string.home_list_loading, true);
            mWaitDialog.setCancelable(true);

            mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BrowserTaskManager.cancel();
                }
            });

            mWaitDialog.show();

            HomeMonitoringTask browseTask = new HomeMonitoringTask(this, 0, this, false);
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("action"		, "homeMon.getRecFileList");
            // itemsPerPage is ConnectInfo.REQUEST_CONTENTS_COUNT, and page is the startingIndex
            // argument, so it is a page number and not an item offset. The first call sends 0, and
            // scrolling sends the stored page plus one.
            hash.put("itemsPerPage"	, String.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT));
            hash.put("page"			, String.valueOf(startingIndex));
            hash.put("periodStart"	, searchFirstDate);
            hash.put("periodStop"	, searchLastDate);

            // The "all cameras" entry carries "Null" as its video number
            if(mSelectedCam != null && !StringUtil.equalData(mSelectedCam.usbVideoNum, "Null")) {
                hash.put("searchModel", mSelectedCam.usbVideoNum);
            }
            else {
                hash.put("searchModel", "Null");
            }

            // The search type is fixed, and only the date range and camera vary.
            hash.put("searchType", "all");

            browseTask.setCookieStore(application.getHomeMonitorCookieStore());
            browseTask.genParams(hash);

            BrowserTaskManager.startDownload(browseTask);
        }
    }

    /**
     * Builds a fresh range dialog from the current screen dates unless one is already showing.
     * Pickers change only the dialog's views, and OK is the only step that writes the range back.
     */
    void showDate(){
        if(!mCustomDateViewDialog.isShowing()) {
            mCustomDateLayout = View.inflate(this, R.layout.home_monitoring_search_date, null);

            mFirstDateLayout = (LinearLayout)mCustomDateLayout.findViewById(R.id.home_monitoring_search_LinearCalendar1);
            mFirstYearView = (TextView)mCustomDateLayout.findViewById(R.id.home_monitoring_search_year1);
            mFirstMonthView = (TextView)mCustomDateLayout.findViewById(R.id.home_monitoring_search_month1);
            mFirstDayView = (TextView)mCustomDateLayout.findViewById(R.id.home_monitoring_search_day1);
            mFirstCharView = (TextView)mCustomDateLayout.findViewById(R.id.home_monitoring_search_char1);

            mLastDateLayout = (LinearLayout)mCustomDateLayout.findViewById(R.id.home_monitoring_search_LinearCalendar2);
            mLastYearView = (TextView)mCustomDateLayout.findViewById(R.id.home_monitoring_search_year2);
            mLastMonthView = (TextView)mCustomDateLayout.findViewById(R.id.home_monitoring_search_month2);
            mLastDayView = (TextView)mCustomDateLayout.findViewById(R.id.home_monitoring_search_day2);
            mLastCharView = (TextView)mCustomDateLayout.findViewById(R.id.home_monitoring_search_char2);

            // Indexes 0, 1 and 2 of the returned array are used as year, month and day.
            // dateDayOfWeek turns the same three values into the day-of-week label.
            String[] date = mHomeMonitorUtil.dateFormat(mStartDateView.getText().toString());

            mFirstYearView.setText(date[0]);
            mFirstMonthView.setText(date[1]);
            mFirstDayView.setText(date[2]);
            mFirstCharView.setText(mHomeMonitorUtil.dateDayOfWeek(date[0], date[1], date[2]));

            date = mHomeMonitorUtil.dateFormat(mEndDateView.getText().toString());

            mLastYearView.setText(date[0]);
            mLastMonthView.setText(date[1]);
            mLastDayView.setText(date[2]);
            mLastCharView.setText(mHomeMonitorUtil.dateDayOfWeek(date[0], date[1], date[2]));

            View.OnClickListener dateListener = new View.OnClickListener(){
                public void onClick(View v) {
                    String getStartDate;
                    String getEndDate;

                    int item = v.getId();

                    if(R.id.home_monitoring_search_yes == item) {
                        // Rebuilds both dates from the dialog's views, not from the screen texts,
                        // so choices made in the pickers are used.
                        getStartDate = mHomeMonitorUtil.dateFormatYYYYMMDD(mFirstYearView.getText().toString(), mFirstMonthView.getText().toString(), mFirstDayView.getText().toString());
                        getEndDate = mHomeMonitorUtil.dateFormatYYYYMMDD(mLastYearView.getText().toString(), mLastMonthView.getText().toString(), mLastDayView.getText().toString());

                        // When compare rejects the pair, a toast is shown and the dialog stays
                        // open with the chosen values for correction.
                        if(!mHomeMonitorUtil.compare(getStartDate, getEndDate)){
                            application.ToastShow(
                                    getApplicationContext(),
                                    getResources().getString(R.string.compare_error),
                                    Toast.LENGTH_LONG
                            );
                        }
                        else {
                            // Commits the range to the screen and to the request fields. No search
                            // starts here, and the next tap on the search icon uses it.
                            mStartDateView.setText(getStartDate);
                            mEndDateView.setText(getEndDate);
                            searchFirstDate = getStartDate;
                            searchLastDate = getEndDate;

                            mCustomDateViewDialog.dismiss();
                        }
                    }
                    else if(R.id.home_monitoring_search_no == item) {
                        mCustomDateViewDialog.dismiss();
                    }
                    else if(R.id.home_monitoring_search_LinearCalendar1 == item) {
                        if(mDatePickerDialog != null) {
                            mDatePickerDialog.cancel();
                            mDatePickerDialog = null;
                        }

                        // DatePickerDialog takes a zero-based month, so one is subtracted here and
                        // onDateSet adds it back. For example, month text "03" opens the picker at
                        // 2, and picking that month writes 3 through dateFormatMM.
                        currentYear = StringUtil.parseInteger(mFirstYearView.getText().toString());
                        currentMonth = StringUtil.parseInteger(mFirstMonthView.getText().toString()) - 1;
                        currentDay = StringUtil.parseInteger(mFirstDayView.getText().toString());

                        // Each end has its own listener, so a picked date is written only to the
                        // group that was tapped.
                        mDatePickerDialog = new DatePickerDialog(HomeMonitorSearch.this, mDateSetFirstListener, currentYear, currentMonth, currentDay);
                        mDatePickerDialog.show();
                    }
                    else if(R.id.home_monitoring_search_LinearCalendar2 == item) {
                        if(mDatePickerDialog != null) {
                            mDatePickerDialog.cancel();
                            mDatePickerDialog = null;
                        }

                        currentYear = StringUtil.parseInteger(mLastYearView.getText().toString());
                        currentMonth = StringUtil.parseInteger(mLastMonthView.getText().toString()) - 1;
                        currentDay = StringUtil.parseInteger(mLastDayView.getText().toString());

                        mDatePickerDialog = new DatePickerDialog(HomeMonitorSearch.this, mDateSetSecondListener, currentYear, currentMonth, currentDay);
                        mDatePickerDialog.show();
                    }
                }
            };

            Button mBtnOk = (Button)mCustomDateLayout.findViewById(R.id.home_monitoring_search_yes);
            Button mBtnCancel = (Button)mCustomDateLayout.findViewById(R.id.home_monitoring_search_no);

            mBtnOk.setOnClickListener(dateListener);
            mBtnCancel.setOnClickListener(dateListener);

            mFirstDateLayout.setOnClickListener(dateListener);
            mLastDateLayout.setOnClickListener(dateListener);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The whole date layout is set as the dialog's custom title. The dialog has no content
            // or buttons of its own, and OK and cancel are the layout's buttons.
            builder.setCustomTitle(mCustomDateLayout);
            // Replaces the previous dialog object, so the isShowing check above refers to this one
            // from now on.
            mCustomDateViewDialog = builder.create();
            mCustomDateViewDialog.show();
        }
    }

    /**
     * Starting date handed to the next DatePickerDialog. These values are set from the tapped
     * group just before each picker is built.
     */
    private int currentYear;
    private int currentMonth;
    private int currentDay;

    /**
     * Writes the picked start date back to the first group, adding one to the zero-based month.
     * dateFormatMM formats both the month and the day, and the day-of-week label is recomputed
     * from the picked numbers.
     */
    private DatePickerDialog.OnDateSetListener mDateSetFirstListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mFirstYearView.setText(new Integer(year).toString());
            mFirstMonthView.setText(mHomeMonitorUtil.dateFormatMM(monthOfYear + 1));
            mFirstDayView.setText(mHomeMonitorUtil.dateFormatMM(dayOfMonth));
            mFirstCharView.setText(mHomeMonitorUtil.dateDayOfWeek(year, monthOfYear + 1, dayOfMonth));
        }
    };

    /**
     * Same as the start listener but for the end group. The year here goes through String.valueOf,
     * which gives the same text as the Integer form used for the start.
     */
    private DatePickerDialog.OnDateSetListener mDateSetSecondListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mLastYearView.setText(String.valueOf(year));
            mLastMonthView.setText(mHomeMonitorUtil.dateFormatMM(monthOfYear + 1));
            mLastDayView.setText(mHomeMonitorUtil.dateFormatMM(dayOfMonth));
            mLastCharView.setText(mHomeMonitorUtil.dateDayOfWeek(year, monthOfYear + 1, dayOfMonth));
        }
    };

    /**
     * Set on the result list in viewChange. A tap records its position and runs the session check,
     * and playback happens only in sessionListener after that check succeeds.
     */
    AdapterView.OnItemClickListener listener= new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(position >= 0) {
                mPosition = position;
                getSession();
            }
        }
    };

    @Override
    protected void moreBrowseData(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(firstVisibleItem + visibleItemCount == totalItemCount) {
            Logger.v("IN, totalItemCount = "+totalItemCount);
            if(mBrowseHeader != null) {
                int totalCnt = mBrowseHeader.getTotalContents();
                Logger.v("IN, browseHeader.getTotalContents() = "+mBrowseHeader.getTotalContents());
                Logger.v("IN, BrowseTaskManager.isRunning() = "+BrowserTaskManager.isRunning());
                if(totalItemCount < totalCnt && BrowserTaskManager.isRunning() == false) {
                    startDownload(mBrowseHeader.getPage()+1);
                }
            }
        }
    }

    /**
     * Only onScroll does work. Scroll state changes are ignored.
     */
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            moreBrowseData(firstVisibleItem, visibleItemCount, totalItemCount);
        }
    };

    @Override
    public void onDownloadFail(XMLProtocol.NetworkErrorType error, String strError, XMLProtocol.NetworkErrorCode eErrorCode, int startIndex, int requestCnt, int totalCnt, HashMap<String, String> params, Object obj) {
        if(mWaitDialog!=null){
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }

        mBrowseHeader.contentDataClear();
        mBrowseHeader.setTotlaContents(0);
        mBrowseHeader.setNumberReturned(0);

        if(mHomeAdapter != null) {
            mHomeAdapter.notifyDataSetChanged();
        }

        // The cases mirror camListListener: CANCELLED finishes and CLIENT_ERROR offers retry or
        // cancel through InfoDialog with this activity as listener. Server errors show a dialog
        // whose button logs out, and session errors show FinishDialog.
        switch(error){
            case CANCELLED:
                finish();
                break;
            case NETWORK_RETRY:
                startDownload(startIndex);
                break;

            case CLIENT_ERROR:
                InfoDialog infoDialog = new InfoDialog(this,
                        R.string.network_connected_error,
                        this,
                        strError,
                        eErrorCode,
                        startIndex,
                        requestCnt,
                        totalCnt,
                        params,
                        obj);
                infoDialog.show();
                break;
            case CONNECT3G_NO:
                application.ToastShow(HomeMonitorSearch.this, R.string.home_mon_3g_cancel_msg, Toast.LENGTH_LONG);
                finish();
                break;
            case SERVER_400_ERROR:
            case SERVER_ERROR_CODE:
                ServerErrorDialog serverErrorDialog = new ServerErrorDialog(this, strError);
                serverErrorDialog.show();
                break;
            case HOME_MONITOR_SESSION_ERROR:
                FinishDialog finishDialog = new FinishDialog(this, R.string.network_error_title, getString(R.string.network_session_error));
                finishDialog.show();
                break;
        }
    }

    @Override
    public void onDownloadSuccess(IHeader object, int startIndex,
                                  int requestCnt, int returnCnt, int totalCnt,
                                  HashMap<String, String> params, Object obj) {
        if(mWaitDialog!=null){
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }

        if(object != null) {
            Header addData = (Header)object;
            ArrayList<IData> data = addData.getContentData();

            // An empty page sets both counts to 0 but keeps the rows already loaded, and the
            // stored page stays unchanged.
            if(data != null && data.size() <= 0) {
                mBrowseHeader.setTotlaContents(0);
                mBrowseHeader.setNumberReturned(0);
            }
            else {
                mBrowseHeader.setTotlaContents(addData.getTotalContents());
                mBrowseHeader.setNumberReturned(addData.getNumberReturned());
                mBrowseHeader.addContentData(data);
                // The page is read back from the request's own "page" parameter, which is the
                // string startDownload put there, so the next scroll asks for the following page.
                mBrowseHeader.setPage(StringUtil.parseInteger(params.get("page")));
            }
        }

        // Runs for every reply, including a null object, so the adapter exists after the first
        // search.
        viewChange();
    }

    @Override
    public void onTotalNoMatches(int oldTotal, int newTotal, HashMap<String, String> params, Object obj) {
        if(mWaitDialog!=null){
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }
    }

    @Override
    protected void menuModeChanage() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onChanage(int pos) {
        CamInfoData camData = (CamInfoData) mCameraHeader.getContentData().get(pos);
        String selectedCamName = camData.usbCambrand;
        mCamSelect.setText(selectedCamName);

        mSelectedCam = camData;
    }

    @Override
    protected void viewChange() {
        if(mBrowseHeader != null && mBrowseHeader.getContentData() != null) {
            if(mHomeAdapter == null) {
                mHomeAdapter = new HomeItemAdapter(
                        getApplicationContext(),
                        R.layout.home_monitoring_list_item,
                        mBrowseHeader.getContentData(),
                        application.getHomeMonitorCookieStore());

                if(iMDListView != null){
                    iMDListView.setAdapter(mHomeAdapter);
                    iMDListView.setOnItemClickListener(listener);
                    iMDListView.setTextFilterEnabled(true);
                    iMDListView.setOnScrollListener(mOnScrollListener);
                    iMDListView.setVisibility(View.VISIBLE);
                    mHomeAdapter.notifyDataSetChanged();
                }
            }
            else {
                mHomeAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Dialog for server errors whose only exit is its single button, which logs out and returns to
     * MyData.
     */
    public class ServerErrorDialog extends Dialog implements View.OnClickListener {

        TextView title;
        ImageButton saveButton;
        ImageButton cancelButton;

        final Context mContext;

        public ServerErrorDialog(Context context, String msg) {
            super(context);
            mContext = context;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_message);

            TextView dialogTitle = (TextView)findViewById(R.id.dialogTitle);
            dialogTitle.setText(R.string.network_error_title);

            title = (TextView)findViewById(R.id.message);
            saveButton = (ImageButton)findViewById(R.id.button1);
            cancelButton = (ImageButton)findViewById(R.id.button2);
            // The second button is hidden and setCancelable(false) blocks back, so button1 is the
            // only way to close the dialog.
            cancelButton.setVisibility(View.GONE);

            title.setText(msg);

            setCancelable(false);

            saveButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int item = v.getId();

            if(R.id.button1 == item) {
                dismiss();

                // The logout happens before MyData starts. FLAG_ACTIVITY_CLEAR_TOP closes any
                // activities above an existing MyData in the task, including this screen.
                application.logOut();
                Intent intent = new Intent(mContext, MyData.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * Error dialog that stores every argument of a failure so its buttons can replay it into the
     * given listener. button1 sends NETWORK_RETRY and button2 sends CANCELLED. With
     * camListListener that reloads the camera list or finishes, and with the activity it reruns
     * startDownload or finishes.
     */
    public class InfoDialog extends Dialog implements View.OnClickListener{

        OnBrowserListener<IHeader> listener = null;
        String mErrorString = null;
        XMLProtocol.NetworkErrorCode eErrorCode;
        int startIndex = 0;
        int requestCnt = 0;
        int oldTotalCnt = 0;
        HashMap<String, String> paramsHash;
        Object mObj = null;

        TextView title;
        ImageButton saveButton;
        ImageButton cancelButton;

        final Context mContext;

        public InfoDialog(Context context,
                          int msgId,
                          OnBrowserListener<IHeader> _listener,
                          String _errorString,
                          XMLProtocol.NetworkErrorCode _eErrorCode,
                          int _startIndex,
                          int _requestCnt,
                          int _oldTotalCnt,
                          HashMap<String, String> _paramsHash,
                          Object _mObj) {

            super(context);
            mContext = context;
            listener = _listener;
            mErrorString = _errorString;
            eErrorCode = _eErrorCode;
            startIndex = _startIndex;
            requestCnt = _requestCnt;
            oldTotalCnt = _oldTotalCnt;
            paramsHash = _paramsHash;
            mObj = _mObj;

            // The title row is hidden and the message comes from msgId, not from the failure text.
            // button1 gets the retry background.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_message);
            TextView dialogTitle = (TextView)findViewById(R.id.dialogTitle);
            dialogTitle.setVisibility(View.GONE);
            title = (TextView)findViewById(R.id.message);
            saveButton = (ImageButton)findViewById(R.id.button1);
            saveButton.setBackgroundResource(R.drawable.group_btn_retry);
            cancelButton = (ImageButton)findViewById(R.id.button2);
            title.setText(msgId);

            saveButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int item = v.getId();

            if(R.id.button1 == item) {
                // The dialog is dismissed before the callback, so it is gone before the listener
                // starts a new request or finishes the screen.
                dismiss();		// retry
                listener.onDownloadFail(
                        XMLProtocol.NetworkErrorType.NETWORK_RETRY,
                        mErrorString,
                        eErrorCode,
                        startIndex,
                        requestCnt,
                        oldTotalCnt,
                        paramsHash,
                        mObj);
            }
            else if(R.id.button2 == item) {
                dismiss();
                listener.onDownloadFail(
                        XMLProtocol.NetworkErrorType.CANCELLED,
                        mErrorString,
                        eErrorCode,
                        startIndex,
                        requestCnt,
                        oldTotalCnt,
                        paramsHash,
                        mObj);
            }
        }
    }

    /**	Error dialog that logs out and returns to MyData
     * when confirmed or cancelled.
     */
    public class FinishDialog extends Dialog implements View.OnClickListener {

        /**
         * Views taken from dialog_message. cancelButton is hidden in the constructor.
         */
        TextView title;
        ImageButton saveButton;
        ImageButton cancelButton;

        final Context mContext;

        public FinishDialog(Context context, int resTitle, String msg) {
            super(context);
            mContext = context;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_message);

            TextView dialogTitle = (TextView)findViewById(R.id.dialogTitle);
            dialogTitle.setText(resTitle);

            title = (TextView)findViewById(R.id.message);
            saveButton = (ImageButton)findViewById(R.id.button1);
            cancelButton = (ImageButton)findViewById(R.id.button2);

            // Unlike ServerErrorDialog this dialog can be cancelled, and the cancel override below
            // gives back the same outcome as button1.
            setCancelable(true);

            title.setText(msg);

            saveButton.setOnClickListener(this);
            cancelButton.setVisibility(View.GONE);
        }

        /**
         * Calls the main constructor first, because title must already be looked up before its
         * gravity can be set.
         */
        public FinishDialog(Context context, int resTitle, String msg, int gravity) {
            this(context, resTitle, msg);
            title.setGravity(gravity);
        }

        @Override
        public void onClick(View v) {
            int item = v.getId();

            // Uses dismiss, which does not call cancel, so the logout and MyData start below run
            // once per tap.
            if(R.id.button1 == item) {
                dismiss();

                application.logOut();
                Intent intent = new Intent(mContext, MyData.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

        @Override
        public void cancel() {
            application.logOut();
            Intent intent = new Intent(mContext, MyData.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            super.cancel();
        }
    }
}
