/*
 * Drives a media search screen that switches between a text input view and a result list. A search
 * starts from the keyboard's search action, which stores the typed text and sends a request that
 * matches titles containing it through BrowserTaskManager. Results arrive in onDownloadSuccess,
 * which fills the shared mBrowseHeader and moves mSearchViewMode to the list. Each change of
 * mSearchViewMode is followed by viewChange, so the visible layouts follow the mode. Failures
 * either rebuild and resend the same request, show a toast, or log out and return to MyData.
 */
package com.torvato.ui.browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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
import com.torvato.lib.xml.BrowserTask;
import com.torvato.lib.xml.BrowserTaskManager;
import com.torvato.lib.xml.MediaBrowserTask;
import com.torvato.lib.xml.MediaSearchBrowserTask;
import com.torvato.lib.xml.OnBrowserListener;
import com.torvato.lib.xml.XMLProtocol;
import com.torvato.ui.MyData;
import com.torvato.ui.setting.SettingServerList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 미디어영역 검색
 */
public class BrowserSearch extends BrowserAbstract implements OnBrowserListener<IHeader> {

    protected EditText mSearchValue = null;                                                 // 검색 값 입력 키보드
    protected String mSearchValueData = null;                                               // 검색 데이터
    protected LinearLayout mSearchValueLayout = null;                                      // 검색 입력뷰
    protected LinearLayout mSearchDataLayout = null;                                       // 검색 데이터뷰

    /**
     * Starts in SEARCH_INPUT. startSubFolderDownload and a non-empty result move it to
     * SEARCH_LIST, and a result with totalCnt 0 moves it back.
     */
    protected EnumClass.SearchViewMode mSearchViewMode = EnumClass.SearchViewMode.SEARCH_INPUT;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_search_view);

        // Restores the saved browser view mode from preferences before the views are built and
        // shown.
        mMediaViewMode = myDataPreferences.getBrowserViewMode(this);

        // setUI must run first: viewChange dereferences mSearchValueLayout and mSearchDataLayout,
        // which stay null until setUI looks them up.
        setUI();
        checkNasIp();
        menuModeChanage();
        setEvent();
        viewChange();
    }

    /**
     * Branches on mCurrentObjectID, the container last recorded by onDownloadSuccess, not on the
     * objectId argument.
     */
    @Override
    protected void requestDownload(int curPos, String objectId, ObjectIDInfo objectIDInfo) {
        // Object ID "11" is downloaded directly; any other ID goes through a sub-folder query
        // from the same position.
        if(StringUtil.equalData(mCurrentObjectID, "11")) {  // 오브젝트 ID가 "11"일 때는 바로 다운로드
            startDownload(curPos, mCurrentObjectID, objectIDInfo);
        } else {    // 그 외에는 하위폴더 쿼리
            startSubFolderDownload(curPos, mCurrentObjectID, objectIDInfo);
        }
    }

    @Override
    protected void searchEvent() {
        String searchText = StringUtil.getEditText2Str(mSearchValue.getText());

        // Empty input shows a toast and refocuses the field without sending any request.
        if(StringUtil.isEmpty(searchText)) {
            application.ToastShow(getApplicationContext(), R.string.text_input_character,
                    Toast.LENGTH_LONG);
            mSearchValue.requestFocus();
        } else {
            // The text is kept in mSearchValueData so that later page requests reuse the same
            // criteria.
            mSearchValueData = searchText;
            startDownload(0);
        }
    }


    protected void setUI() {
        super.setUI();

        mTitleIpView = (TextView) findViewById(R.id.top_title_textview);
        mTitleImageView = (ImageView) findViewById(R.id.top_title_imageview);
        mTitleImageView.setBackgroundResource(R.drawable.title_search_icon);
        mSearchValue = (EditText) findViewById(R.id.searchValue);
        mBtnSearch = (ImageButton) findViewById(R.id.btnSearch);
        mBtnTopCancel = (ImageButton) findViewById(R.id.top_btn_cancel);

        // This local variable is separate from the mBtnSearch field assigned above; it only hides
        // the top bar's search button, because this screen searches from the keyboard action
        // instead.
        ImageButton mBtnSearch = (ImageButton) findViewById(R.id.top_btn_search);
        mBtnSearch.setVisibility(View.GONE);
        mSearchValue.requestFocus();
        mSearchValue.setImeOptions(EditorInfo.IME_ACTION_SEARCH);       // 액션키 검색으로 변경

        // Only IME_ACTION_SEARCH is consumed; any other action returns false so the default editor
        // handling still runs.
        mSearchValue.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                boolean eventhandled = false;
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    searchEvent();      // EnterKey Action
                    eventhandled = true;
                }
                return eventhandled;
            }
        });

        mSearchValueLayout = (LinearLayout) findViewById(R.id.searchValueLayout);
        mSearchDataLayout = (LinearLayout) findViewById(R.id.searchDataLayout);
    }

    @Override
    public void onClick(View v) {
        int item = v.getId();
        // The cancel button closes the screen; every other view id goes to the base class handler.
        if(R.id.top_btn_cancel == item) { // 취소버튼 이벤트 처리
            finish();
        } else {    // 공통이벤트 처리
            super.onClick(v);
        }
    }

    /**
     * Adds nothing; it only forwards to the base class.
     */
    protected void startDownload(int startingIndex) {
        super.startDownload(startingIndex);
    }

    /**
     * @brief : 콜백처리 startDownload interface 구현
     * 1. 컨텐츠 디렉토리 다운로드<BR>
     * 2. 더보기 이벤트 호출<BR>
     * @param startingIndex
     * @param objectId
     * @param data
     */
    protected void startDownload(int startingIndex, String objectId, Object data) {
        int requestCount = ConnectInfo.REQUEST_CONTENTS_COUNT;
        if (application.isLoginState()) // 로그인 상태
        {
            BrowserTask<IHeader> browseTask = null;
            browseTask = new MediaSearchBrowserTask(this, 0, this);

            HashMap<String, String> hash = new HashMap<String, String>();

            // A new search from index 0 clears the placeholder offset, so the server index matches
            // the list index.
            if (startingIndex == 0) {
                mBrowseHeader.setDummyIndex(0);
            }

            int dummyIndex = mBrowseHeader.getDummyIndex();

            // isSearch is set so that a retry in onDownloadFail rebuilds a MediaSearchBrowserTask
            // rather than a plain browse task.
            if (data != null && data instanceof ObjectIDInfo) {
                ObjectIDInfo objectIDInfo = (ObjectIDInfo) data;
                objectIDInfo.isSearch = true;
                if (objectIDInfo.data != null) {
                    // dummy 데이터 추가시 요청 카운트 -1
                    requestCount--;
                }
            }

            // 검색 조건 문자열 안의 역슬래시와 따옴표 이스케이프
            String searchValue = mSearchValueData == null ? null
                    : mSearchValueData.replace("\\", "\\\\").replace("\"", "\\\"");

            // The placeholder row is not a server item, so it is subtracted: with dummy index 1
            // and startingIndex 21, the server is asked for index 20.
            hash.put("StartingIndex", String.valueOf(startingIndex - dummyIndex));
            hash.put("RequestedCount", String.valueOf(requestCount));
            hash.put("ContainerID", objectId);
            // With input he"llo the criteria becomes dc:title contains "he\"llo"; if
            // mSearchValueData is still null, the word null is sent as the search text.
            hash.put("SearchCriteria", "dc:title contains \"" + searchValue + "\"");
            hash.put("Filter", "*");
            hash.put("SortCriteria", sortValue());
            application.getRequestLoginData(hash);

            browseTask.genParams(hash);
            browseTask.setObject(data);

            BrowserTaskManager.startDownload(browseTask);
        } else { // 계정으로 이동하여 다시 연결
            SettingServerList.startAccountForResult(this, 100, SettingServerList.LIST_MODE_LOGIN);
        }
    }


    /**
     * 검색 밸류값 에 해당하는 하위폴더 다운로드
     * @param startingIndex
     * @param objectId
     * @param data
     * @return
     */
    @Override
    protected boolean startSubFolderDownload(int startingIndex, String objectId, Object data) {
        // The view switches to the list only when the base class started the request; a false
        // return only logs the missing login information.
        if(super.startSubFolderDownload(startingIndex, objectId, data)) {
            if(EnumClass.SearchViewMode.SEARCH_INPUT == mSearchViewMode) {
                mSearchViewMode = EnumClass.SearchViewMode.SEARCH_LIST;
                viewChange();
            }
            return true;
        } else {
            Logger.d("로그인 정보 없음");
            return false;
        }
    }



    @Override
    protected void viewChange() {
        // SEARCH_INPUT shows the input layout and hides the list; every other mode shows the list
        // with its toolbar buttons and then runs the base class's viewChange.
        switch (mSearchViewMode) {
            case SEARCH_INPUT:      // 검색 입력창
                mSearchValueLayout.setVisibility(View.VISIBLE);
                mSearchDataLayout.setVisibility(View.GONE);
                // The empty message is hidden in both modes; onDownloadSuccess shows it again when
                // a search returns no header.
                mEmptyMsgTxt.setVisibility(View.GONE);
                mBtnTopCancel.setVisibility(View.VISIBLE);
                break;

            default:        // 검색 데이터 리스트
                mSearchValueLayout.setVisibility(View.GONE);
                mSearchDataLayout.setVisibility(View.VISIBLE);
                mEmptyMsgTxt.setVisibility(View.GONE);
                mBtnSend.setVisibility(View.VISIBLE);
                mBtnSort.setVisibility(View.VISIBLE);
                mBtnViewChange.setVisibility(View.VISIBLE);
                mBtnRefresh.setVisibility(View.VISIBLE);
                super.viewChange();
                break;
        }
    }


    /**
     * Left empty, so this screen never loads local data.
     */
    @Override
    protected void getLocalData(int startingIndex) {
    }




    @Override
    public void onDownloadFail(final XMLProtocol.NetworkErrorType error, final String strError,
            final XMLProtocol.NetworkErrorCode eErrorCode, final int startIndex,
            final int requestCnt, final int totalCnt, final HashMap<String, String> params,
            Object obj) {
        Logger.d("::onDownloadFail] error: " + strError);

        switch (error) {
            // The same params are reused with a new task sized by totalCnt; an obj that is not an
            // ObjectIDInfo leaves browseTask null, so no retry happens.
            case NETWORK_RETRY:
                BrowserTask<IHeader> browseTask = null;
                if (obj != null && obj instanceof ObjectIDInfo) {
                    ObjectIDInfo objectIDInfo = (ObjectIDInfo) obj;
                    if (objectIDInfo != null && objectIDInfo.isSearch == true) {
                        browseTask = new MediaSearchBrowserTask(this, totalCnt, this);
                    } else {
                        browseTask = new MediaBrowserTask(this, totalCnt, this);
                    }
                }
                if (browseTask != null) {
                    application.getRequestLoginData(params);
                    browseTask.genParams(params);
                    browseTask.setObject(obj);
                    BrowserTaskManager.startDownload(browseTask);
                }
                break;

            // A refused 3G connection only shows a toast, with no retry.
            case CONNECT3G_NO:
                application.ToastShow(getApplicationContext(), R.string.cancel_3g_connet,
                        Toast.LENGTH_LONG);
                break;
            // A server error code logs out, and FLAG_ACTIVITY_CLEAR_TOP closes the activities
            // above an existing MyData instance.
            case SERVER_ERROR_CODE:
                application.logOut();
                Intent intent = new Intent(this, MyData.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent); // 마이데이터 화면으로 이동
                break;

            default:
                break;
        }
    }


    @Override
    public void onDownloadSuccess(IHeader object, int startIndex, int requestCnt, int returnCnt,
            int totalCnt, HashMap<String, String> params, Object obj) {

        Logger.d("::onDownloadSuccess] startIndex: " + startIndex);


        // Zero total results return the screen to input mode and leave the current list untouched.
        if(totalCnt == 0) {
            application.ToastShow(getApplicationContext(), R.string.text_no_data, Toast.LENGTH_SHORT);
            mSearchViewMode = EnumClass.SearchViewMode.SEARCH_INPUT;
            viewChange();
        } else {
            if(EnumClass.SearchViewMode.SEARCH_INPUT == mSearchViewMode) {
                // 입력값을 제외한 나머지 처리
                mSearchViewMode = EnumClass.SearchViewMode.SEARCH_LIST;
                viewChange();
            }

            mEmptyMsgTxt.setVisibility(View.GONE);

            Header addData = null;
            if(object != null) {
                addData = (Header)object;
            }
            // The first page replaces the list; later pages are appended to it.
            if(startIndex == 0) {
                mBrowseHeader.resetContentData();
            }

            ObjectIDInfo objectIDInfo = null;
            if (obj != null && obj instanceof ObjectIDInfo) {
                objectIDInfo = (ObjectIDInfo) obj;
                // The placeholder row is added right after the reset and before the returned
                // items, so it sits first; setting the dummy index to 1 makes the next page
                // request subtract it.
                if (obj != null && objectIDInfo != null && objectIDInfo.data != null) {
                    ArrayList<IData> data = new ArrayList<IData>();
                    data.add(objectIDInfo.data);
                    mBrowseHeader.addContentData(data);
                    mBrowseHeader.setDummyIndex(1);
                    mCurrentObjectID = objectIDInfo.objectID;
                } else {
                    if (objectIDInfo != null) {
                        mCurrentObjectID = objectIDInfo.objectID;
                    }
                }
            }

            // Totals come from the returned header; a null header sets both counts to zero.
            if (addData != null) {
                mBrowseHeader.setTotlaContents(addData.getTotalContents());
                mBrowseHeader.setNumberReturned(addData.getNumberReturned());
                mBrowseHeader.addContentData(addData.getContentData());
            } else {
                mBrowseHeader.setTotlaContents(0);
                mBrowseHeader.setNumberReturned(0);

                // The empty message is shown only for search requests, not for plain folder
                // browsing.
                if (objectIDInfo != null && objectIDInfo.isSearch == true) {
                    mEmptyMsgTxt.setVisibility(View.VISIBLE);       // 검색 데이터 없을 때
                }
            }
            mMDBaseAdapter.notifyDataSetChanged();
            // The list scrolls back to the top only for a first page, so appending later pages
            // keeps the scroll position.
            if (startIndex == 0) {
                iMDView.setSelection(0);
            }
        }
    }

    /**
     * Left empty; this screen takes no action on this callback.
     */
    @Override
    public void onTotalNoMatches(int oldTotal, int newTotal, HashMap<String, String> params,
            Object obj) {

    }



}
