/*
 * Runs one XML request to a server on an AsyncTask and hands the parsed result to an
 * OnBrowserListener. Callers fill the shared parameter map through the constructors, setParams or
 * genParams. At run time the subclass adds entries through addParams, getMethod turns the map into
 * a query string appended to getCommand, and downLoadXml executes it on a client created per task.
 * The response envelope is scanned for error, count and browse tags, and the browse text reaches
 * the subclass's onParseXml through a new parser. Counts, error fields and the progress overlay
 * are instance state that onPostExecute, onCancelled and the two error dialogs read later on the
 * UI thread before reporting back through the listener.
 */
package com.torvato.lib.xml;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.Header;
import com.torvato.lib.core.MDBuild;
import com.torvato.lib.core.net.AndroidHttpClient;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.xml.XMLProtocol.NetworkErrorCode;
import com.torvato.lib.xml.XMLProtocol.NetworkErrorType;
import com.torvato.lib.xml.XMLProtocol.ResponsResultTag;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/***********************************************************************************************************
 * 실제 서버에 요청하고 다운로드 하는 클래스
 * 
 * 
 ***********************************************************************************************************/
public abstract class BrowserTask<T> extends AsyncTask<Void, Void, T> implements DialogInterface.OnClickListener {
	/**
	 * Static, so changing it affects the request type of every task that builds its request
	 * afterwards; POST still carries all parameters in the URI and sends no body.
	 */
	public static boolean isHttpPost = false;
	
	/**
	 * When false, no progress overlay is added and errors go straight to the listener instead of
	 * through a dialog.
	 */
	private boolean isUI = true;
	/**
	 * Set only from this package through setOnLoadingCloseListener; while it is null the overlay's
	 * cancel button does nothing.
	 */
	OnLoadingCloseListener	loadingCloseListener;
	
	/**
	 * Opaque object set by setObject and passed back untouched in every listener callback.
	 */
	protected Object mObj = null;
	/**
	 * Created in the base constructor and closed at the end of downLoadXml or in onCancelled, so
	 * each task instance sends at most one request.
	 */
	protected HttpClient mClient = null;
	/**
	 * Non-null means failure in onPostExecute; it is set from the HTTP status, an error
	 * description tag or a caught exception.
	 */
	protected String mErrorString = null;
	protected OnBrowserListener<T> mBrowseListener;
	protected Context mContext;
	
	// 파라미터 
	HashMap<String, String> paramsHash = new HashMap<String, String>();
	
	/**
	 * Written on the background thread during downLoadXml and read on the UI thread afterwards;
	 * NO_ERROR remains when nothing failed.
	 */
	NetworkErrorType eErrorType = NetworkErrorType.NO_ERROR;
	NetworkErrorCode eErrorCode = NetworkErrorCode.NO_ERROR;
	
	// 기타 변수모음
	private int startIndex = 0;
	/**
	 * Starts at ConnectInfo.REQUEST_CONTENTS_COUNT and is overwritten by genParams; it is reported
	 * back to the listener together with startIndex.
	 */
	private int requestCnt = 0;
	/**
	 * Filled from the number-returned tag; a zero here skips onParseXml.
	 */
	protected int responseCnt = 0;
	/**
	 * Count the caller already knows; onTotalNoMatches fires only when the server's total differs
	 * from it.
	 */
	protected int oldTotalCnt = 0;
	/**
	 * Filled from the total-matches tag; a zero here also skips onParseXml.
	 */
	protected int totalCnt = 0;
	
	// 프로그레서 처리 부분
	private FrameLayout mProgress; 
	private ImageButton mBtnCancel;
	/**
	 * Kept so destroyProgressBar can remove the same view that createProgressBar added.
	 */
	private WindowManager mWindowManager;
	
	/**
	 * 생성자
	 * 
	 * @param context
	 */
	public BrowserTask(Context context) {
		// Every other constructor chains here, so the client and header always exist and the
		// request count has its default before any parameter setter runs.
		mContext = context;
		mProgress = null;
		mBtnCancel = null;
		requestCnt = ConnectInfo.REQUEST_CONTENTS_COUNT;
		startIndex = 0;
		iHeader = new Header();
		mClient = AndroidHttpClient.newInstance("Android");
	}
	
    /**
     * 파라미터가 셋업한다 
     */
	public void setParams(HashMap<String, String> params){
		// Entries are merged into the existing map; a key already present is overwritten by the
		// caller's value.
		if ( params == null )	throw new BrowserListenerException("Null point params");
		
		Set<Entry<String, String>> hashSet = params.entrySet();   
		Iterator<Entry<String, String>> it = hashSet.iterator(); 
		while( it.hasNext() ){  
			Map.Entry<String, String> me = it.next();
			paramsHash.put( me.getKey(), me.getValue() );
		}   		
	}
	
    /**
     * 파라미터를 초기화한다 
     */
	public void paramsClear(){
		if(  paramsHash != null )	paramsHash.clear();
	}
	
    /**
     * 파라미터를 생성한다 
     */
	public HashMap<String, String>  genParams( boolean isSession, String objectID, int startingIndex, int requestedCount, String browseFlag, String filter, String sortCriteria, 
										String updateID, String sessionId, String userId, String password  ){
		// The paging values are kept in fields as well as in the map, because the listener
		// callbacks report the fields.
		startIndex = startingIndex;
		requestCnt = requestedCount ;
		
		paramsHash.put("StartingIndex", String.valueOf(startIndex) );
		paramsHash.put("RequestedCount", String.valueOf(requestCnt) );
		paramsHash.put("ObjectID", objectID );
		paramsHash.put("BrowseFlag", browseFlag );
		paramsHash.put("Filter", filter );
		paramsHash.put("SortCriteria", sortCriteria );
		paramsHash.put("UpdateID", updateID );
		// Session and user credentials are exclusive: the unused ones are put as null, and a null
		// value makes URLEncoder throw inside getMethod, so it is never encoded into the query.
		if(isSession) {
			paramsHash.put("SessionID", sessionId );
			paramsHash.put("User", null );
			paramsHash.put("Password", null );
		}else {
			paramsHash.put("User", userId );
			paramsHash.put("Password", password );
			paramsHash.put("SessionID", null );
		}
		return paramsHash;
	}
	
    /**
     * 파라미터를 생성한다 
     */
    public HashMap<String, String> genParams(HashMap<String, String> params) {
        if (params == null)
            throw new BrowserListenerException("Null point params");

        Set<Entry<String, String>> hashSet = params.entrySet();
        Iterator<Entry<String, String>> it = hashSet.iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> me = it.next();
            paramsHash.put(me.getKey(), me.getValue());
        }

        // Counts are read back from the merged map, with 0 and ConnectInfo.REQUEST_CONTENTS_COUNT
        // passed as defaults; for example, a map holding only StartingIndex "20" gives startIndex
        // 20 and the default request count.
        startIndex = StringUtil.parseInteger(paramsHash.get("StartingIndex"), 0);
        requestCnt = StringUtil.parseInteger(paramsHash.get("RequestedCount"), ConnectInfo.REQUEST_CONTENTS_COUNT);

        String sessionId = StringUtil.nvl(paramsHash.get("SessionID"), "");
        // A blank session ID is nulled so that user and password stay in effect; a non-blank one
        // wins and the credentials are nulled instead.
        if (StringUtil.isTrimEmpty(sessionId)) {
            paramsHash.put("SessionID", null);
        }else {
            paramsHash.put("User", null);
            paramsHash.put("Password", null);
        }
        return paramsHash;
    }

    /**
     * 파라미터를 생성한다
     */
    public HashMap<String, String> genAuthParams( boolean isSession, String sessionId, String userId, String password) {

        // Applies the same exclusive rule as genParams without touching the paging entries.
        if(isSession) {
            paramsHash.put("SessionID", sessionId);
            paramsHash.put("User", null);
            paramsHash.put("Password", null);
        }else {
            paramsHash.put("User", userId);
            paramsHash.put("Password", password);
            paramsHash.put("SessionID", null);
        }
        return paramsHash;
    }

	/**
	 * 생성자
	 * 
	 * @param context
	 * @param isUI
	 */
	public BrowserTask(Context context, boolean isUI ) {
		this(context);
		// Set after chaining, so it overrides the default of true.
		this.isUI = isUI;
	}
	
	/**
	 * 생성자
	 * 
	 * @param context
	 * @param oldTotalCnt
	 */
	public BrowserTask(Context context, int oldTotalCnt) {
		this(context);
		this.oldTotalCnt = oldTotalCnt;
		
	}
	
	
	/**
	 * 생성자
	 * 
	 * @param context
	 * @param oldTotalCnt
	 */
	public BrowserTask(Context context, int oldTotalCnt, boolean isUI) {
		this(context, oldTotalCnt);
		this.isUI = isUI;
	}
	
	/**
     * 생성자
     * 
     * @param context
     * @param listener
	 */
	public BrowserTask(Context context, OnBrowserListener<T> listener) {
		this(context);
		setOnBrowseListener(listener);
	}
	
	/**
     * 생성자
     * 
     * @param context
     * @param listener
     * @param isUI
	 */
	public BrowserTask(Context context, OnBrowserListener<T> listener, boolean isUI) {
		this(context, listener);
		this.isUI = isUI;
	}
	
	/**
     * 생성자 
     * 
     * @param context
     * @param oldTotalCnt
     * @param listener
	 */
	public BrowserTask(Context context, int oldTotalCnt, OnBrowserListener<T> listener) {
		this(context, oldTotalCnt);
		setOnBrowseListener(listener);
	}
	
    /**
     * 생성자 
     * 
     * @param context
     * @param oldTotalCnt
     * @param listener
     * @param isUI
     */
	public BrowserTask(Context context, int oldTotalCnt, OnBrowserListener<T> listener, boolean isUI) {
	    this(context, oldTotalCnt, listener);
        this.isUI = isUI;
	}
	
    /**
     * 생성자 
     * 
     * @param context
     * @param oldTotalCnt
     * @param listener
     * @param params
     */
	public BrowserTask(Context context, int oldTotalCnt, OnBrowserListener<T> listener, ArrayList<NameValuePair> params) {
		this(context, oldTotalCnt, listener);
		
		// The pairs are copied into the task's own map; when names repeat, the last pair's value
		// is kept.
		if ( params == null || params.isEmpty() )	return;
		
		for(NameValuePair p: params) {
			paramsHash.put(p.getName(), p.getValue());
		}
		
	}
	
    /**
     * 생성자 
     * 
     * @param context
     * @param oldTotalCnt
     * @param listener
     * @param params
     * @param isUI
     */
	public BrowserTask(Context context, int oldTotalCnt, OnBrowserListener<T> listener, ArrayList<NameValuePair> params, boolean isUI) {
	    this(context, oldTotalCnt, listener, params);
        this.isUI = isUI;
	}
	
    /**
     * 생성자 
     * 
     * @param context
     * @param oldTotalCnt
     * @param listener
     * @param params
     */
	public BrowserTask(Context context, int oldTotalCnt, OnBrowserListener<T> listener, HashMap<String, String> params) {
		this(context, oldTotalCnt, listener);
				
		if ( params == null || params.isEmpty() )	return;
		
		// The caller's map itself becomes the task's map, so later puts from genParams or
		// addParams also change the caller's object; a null or empty map leaves the task's own
		// empty map in place.
		paramsHash = params;
	}
	
	/**
     * 생성자 
     * 
     * @param context
     * @param oldTotalCnt
     * @param listener
     * @param params
     * @param isUI
     */
	public BrowserTask(Context context, int oldTotalCnt, OnBrowserListener<T> listener, HashMap<String, String> params, boolean isUI) {
	    this(context, oldTotalCnt, listener);
                
        // Follows the same sharing rule as the constructor without isUI.
        if ( params != null && !params.isEmpty() )  paramsHash = params;
        
	    this.isUI = isUI;
	}

    
	/**
     * 기존 전체카운트를 반환한다.
     * 
     * @return
	 */
	public int getOldTotalCnt() {
		return oldTotalCnt;
	}
	
	/**
     * 전체 카운트를 반환한다.
     * 
     * @return
	 */
	public int getTotalCnt() {
		return totalCnt;
	}
		
	/**
     * 스타팅 카운트를 반환한다.
     * 
     * @return
	 */
	public int getStartIndex() {
		return startIndex;
	}
	
	
	/**
     * 요청 된 카운트를 반환한다.
     * 
     * @return
	 */
	public int getRequestCnt() {
		return requestCnt;
	}
	
	/**
     * 컨텍스트 를 반환한다.
     * 
     * @return
	 */
	public Context getContext() {
		return mContext;
	}
	
	
    /**
     * Adds device and app identification headers from MDBuild constants to every request.
     */
    private void setHeader(HttpRequest method){
        method.setHeader("Os", MDBuild.OS_NAME);
        method.setHeader("OSVersion", MDBuild.OS_VERSION);
        method.setHeader("Version", MDBuild.VERSION.APP_VERSION);
        method.setHeader("DeviceModel", MDBuild.DEVICE_MODEL);
        
    }
    
	/**
	 * URL 를 생성한다.
	 */
	protected HttpUriRequest getMethod() {
		// Applies connection settings to the client before each request is built.
		ConnectManager.setParameter(mContext, mClient.getParams());
		
		// Subclass entries go in after the caller's, so a key set in addParams replaces one set
		// earlier.
		addParams(paramsHash);
		String params = "";
		// 
		if ( paramsHash != null && ! paramsHash.isEmpty() ) {
			// The query starts with "?", so a map whose entries are all skipped still leaves a
			// bare "?" after the command.
			params += "?";
			Set<Entry<String, String>> hashSet = paramsHash.entrySet();   
			Iterator<Entry<String, String>> it = hashSet.iterator(); 
			while( it.hasNext() ){  
				Map.Entry<String, String> me = it.next(); 
				String urlEncoderStr = null;
				try {
				    // A null value makes encode throw; the empty catch leaves urlEncoderStr null
				    // for the check below.
				    urlEncoderStr = URLEncoder.encode(me.getValue(), ConnectInfo.REQUEST_ENCODING);
				    // URLEncode한 파라미터 값중 공백은 (+) 로 치환된다. ==> 그래서 웹 서버에서 인식을 못함...
				    // 그래서 공백 (+)를 %20 으로 변경함
                    urlEncoderStr = urlEncoderStr.replaceAll("\\+", "%20");
				} catch (Exception e) {
				}
				
				if (! StringUtil.isTrimEmpty(urlEncoderStr)){
	                // A value that encodes to the text "Null" is sent with nothing after the
	                // equals sign, for example ObjectID=.
	                if ( urlEncoderStr.equals("Null") ) {
	                    urlEncoderStr = "";
	                }
					String paramString = me.getKey() + "=" + urlEncoderStr;
										
					// Because params already holds "?", the first pair is appended directly and
					// later ones get "&"; {ObjectID: "a b"} gives "?ObjectID=a%20b", and pairs
					// follow HashMap iteration order rather than insertion order.
					if (params.length() > 1 ) {
						params += "&" + paramString;
					}else {
						params += paramString;
					}
	            }
			}
		}
		
		// getCommand supplies everything before the query, so it must return a full URI that
		// HttpGet or HttpPost accepts.
		String uri = getCommand() + params;
		
		HttpUriRequest method = getMethodType(uri);
        setHeader(method);
		
		// 쿼리에 인증 정보가 포함되므로 경로만 기록한다
		Logger.d("method.getRequestLine:" + method.getMethod() + " " + method.getURI().getPath());
		return method;
	}
	
	/**
	 * 메소드 타입에 따른 리퀘스트 정의
	 * 
	 * @param uri
	 * @return
	 */
	protected HttpUriRequest getMethodType(String uri) {
		// The static flag is read at call time, not fixed when the task is created.
		if (isHttpPost) {
			return new HttpPost(uri);
		}else {
			return new HttpGet(uri);
		}
	}
	
	/**
	 * 프로그레스 표시
	 */
	protected void createProgressBar() {
		// Runs on the UI thread from onPreExecute; the null check keeps a second call from adding
		// a second overlay.
		if (mProgress == null && isUI) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mProgress = (FrameLayout) vi.inflate(R.layout.common_loading, null);
			
			
			mBtnCancel = (ImageButton) mProgress.findViewById(R.id.loadingCancel);				
			mBtnCancel.setOnClickListener( new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					// The button does not cancel the task; stopping it is left to
					// loadingCloseListener, and presses are ignored once the task is cancelled.
					if ( ! isCancelled() && loadingCloseListener != null )	loadingCloseListener.OnLoadingClose();
				}
			});
			
			mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			// Wrap-content, application-type window with a translucent pixel format, added through
			// the context's window manager.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, 0, PixelFormat.TRANSLUCENT);
			mWindowManager.addView(mProgress, lp);
		}
	}
	
	/**
	 * 프로그레스바를 제거한다.
	 */
	protected void destroyProgressBar() {
		// The fields are nulled even when nothing was removed, so the error path in onPostExecute
		// can call this twice without removing a view that is already gone.
		if (mProgress != null && isUI) {
			mWindowManager.removeView(mProgress);
		}
        mProgress = null;
        mBtnCancel = null;
	}
	
	/**
	 * 리스너를 설정 한다
	 * 
	 * @param listener
	 */
	public void setOnBrowseListener( OnBrowserListener<T> listener) {
		mBrowseListener = listener;
	}
	
	
	/**
	 * 리스너를 설정 한다
	 * 
	 * @param listener
	 */
	void setOnLoadingCloseListener( OnLoadingCloseListener listener) {
		loadingCloseListener = listener;
	}
	
	/**
	 * 취소 된 경우
	 *
	 */
	@Override
	protected void onCancelled() {
		// http client 닫기
		if (mClient != null) {
			if (mClient instanceof AndroidHttpClient) {
				((AndroidHttpClient) mClient).close();
			}else{
				mClient.getConnectionManager().shutdown();
			}
		}
		destroyProgressBar();
		//리스너 처리
		switch (getStatus()) {
			// Only a task still marked RUNNING reports CANCELLED to the listener, with fixed error
			// text.
			case FINISHED:
				break;
			case RUNNING:
				mErrorString = "User Cancelled";
				if (mBrowseListener != null) {
					mBrowseListener.onDownloadFail(NetworkErrorType.CANCELLED, mErrorString, eErrorCode, startIndex, requestCnt, oldTotalCnt, paramsHash, mObj);
				}
				break;
	
			default:
				break;
		}
		// The base handler runs last, after the client, the overlay and the listener have been
		// handled.
		super.onCancelled();
	}

	/**
	 * onPreExecute,onPostExecute는 UI thread에서 실행한다. 
	 */
	@Override
	protected void onPreExecute() {
		// A task cancelled before it started shows no overlay.
		if (isCancelled()) {
			Logger.d("BrowserTask -- onPreExecute");
		}else {
			//Show progress dialog
			createProgressBar();
		}
	}
	
	/**
	 * 서버에서 온 응답을 처리한다.
	 */
	@Override
	protected void onPostExecute(T result) {
		// Cancelled tasks only remove the overlay here; onCancelled is where the listener hears
		// about them.
		if (isCancelled()) {
			//Dismiss  progress dialog
			
			destroyProgressBar();
		}else if(mErrorString != null) {
			// Failure is decided only by mErrorString: an error-code tag without a description tag
			// leaves it null, and the task then takes the success branch.
			destroyProgressBar();
			if (mBrowseListener != null ) {
				if (isCancelled()){
					mBrowseListener.onDownloadFail(NetworkErrorType.CANCELLED, mErrorString, eErrorCode, startIndex, requestCnt, oldTotalCnt, paramsHash,mObj);
				}else if (isUI) {
					// With isUI the listener is not called here; the dialog's button calls it
					// after dismissal, so the caller learns of the failure only once the user
					// responds.
					if(isServerError(eErrorType)){
						// CODE_803 replaces the server's text with the app's invalid-session
						// message.
						if (NetworkErrorCode.CODE_803 == eErrorCode) {
							ServerErrorDialog serverErrorDialog = new ServerErrorDialog(mContext, mContext.getString(R.string.invalid_session_message));
							serverErrorDialog.show();
						}else {						
							ServerErrorDialog serverErrorDialog = new ServerErrorDialog(mContext, mErrorString);
							serverErrorDialog.show();
						}
					}else {
						// Client, parser and other non-server errors get a generic network dialog
						// that offers a retry.
						InfoDialog infoDialog = new InfoDialog(mContext, R.string.network_connected_error);
						infoDialog.show();
					}
				}else{
					// Without UI, the failure goes straight to the listener with the recorded type
					// and code.
					mBrowseListener.onDownloadFail(eErrorType, mErrorString,eErrorCode, startIndex, requestCnt, oldTotalCnt, paramsHash,mObj);	
				}
			}
			destroyProgressBar();
		}else {
			if (mBrowseListener != null ) {
				// result may be null when no browse text came back or either count was zero;
				// responseCnt and totalCnt let the listener tell these cases apart.
				mBrowseListener.onDownloadSuccess(result, startIndex, requestCnt, responseCnt, totalCnt, paramsHash, mObj);
			}
			//Dismiss  progress dialog
			destroyProgressBar();
			cancel(true);
		}
	}
	
	
	/**
	 * 서버를 파싱한다. 
	 */
	@Override
	protected T doInBackground(Void... params) {
		// Thrown on the worker thread, so the task fails without any listener method being called.
		if (mBrowseListener == null ) throw new BrowserListenerException("Null point BrowseListener");
		
		return downLoadXml();
	}
	
	/**
	 * 다운로드를 진행한다.
	 * 
	 * @return
	 */
	protected T downLoadXml() {
		// Built on the worker thread, so addParams and getCommand also run there.
		HttpUriRequest method = getMethod();
		try {
			HttpResponse response = mClient.execute(method);
			
			int statusCode = response.getStatusLine().getStatusCode();
			//정상처리가 아닐 경우
			if (statusCode != HttpStatus.SC_OK) {
				// Any status other than 200, for example 500, is recorded as SERVER_400_ERROR with
				// a message such as "500 while retrieving xml from /path".
				mErrorString = statusCode + " while retrieving xml from " + method.getURI().getPath();
				eErrorType = NetworkErrorType.SERVER_400_ERROR;
				Logger.w("Error " + statusCode + " while retrieving xml from " + method.getURI().getPath());
			}else {
				// 정상처리 일 경우
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					
					InputStream inputStream = null;
					try {
						inputStream = entity.getContent();
						
						// 서버로 부터 읽어들인 응답 텍스트
						String resultXml = null;
						
						// XmlPullParser 생성
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						factory.setNamespaceAware( true );
						XmlPullParser xpp = factory.newPullParser();
						// The stream is decoded with ConnectInfo.RESPONSE_ENCODING whatever the
						// response headers say.
						xpp.setInput(inputStream, ConnectInfo.RESPONSE_ENCODING);
						
						int eventType = xpp.getEventType();
						// Single pass over the envelope; each matched tag reads its text with
						// nextText, which leaves the parser on the end tag, so the following
						// next() moves on normally.
						while ( eventType != XmlPullParser.END_DOCUMENT ) {
							String tag;
							if (eventType == XmlPullParser.START_TAG) {
								tag = StringUtil.nvlTrim(xpp.getName(), "");
								
								if(tag.equals(ResponsResultTag.ERROR_CODE.getTag())) {
									eErrorType = NetworkErrorType.SERVER_ERROR_CODE;
		
									try {
										String errorCode = xpp.nextText().trim();
										
										// The constant name is built from
										// XMLProtocol.networkErrorCodePrefix plus the trimmed
										// code; a code with no matching constant, or any other
										// failure while reading it, becomes OTHER_ERROR.
										eErrorCode = NetworkErrorCode.valueOf(XMLProtocol.networkErrorCodePrefix + errorCode);
									} catch (IllegalArgumentException e) {
										eErrorCode = NetworkErrorCode.OTHER_ERROR;
									} catch (Exception e) {
										eErrorCode = NetworkErrorCode.OTHER_ERROR;
									}
								}else if(tag.equals(ResponsResultTag.ERROR_DESCRIPTION.getTag())) {
									eErrorType = NetworkErrorType.SERVER_ERROR_CODE;
									mErrorString = xpp.nextText();
								}else if(tag.equals(ResponsResultTag.NUMBER_RETURNED.getTag())) {
									String strRequestCnt= xpp.nextText();
									if ( strRequestCnt != null ) responseCnt = StringUtil.parseInteger(strRequestCnt);
									else	responseCnt = 0;
								}else if(tag.equals(ResponsResultTag.TOTAL_MATCHES.getTag())) {
									String strTotalCnt = xpp.nextText();
									if ( ! StringUtil.isEmpty(strTotalCnt) ) totalCnt = StringUtil.parseInteger(strTotalCnt);
									else	totalCnt = 0;
									
									// Called from the worker thread while parsing continues, so
									// this listener method must not touch views.
									if ( mBrowseListener != null) if ( oldTotalCnt != totalCnt ) mBrowseListener.onTotalNoMatches(oldTotalCnt, totalCnt, paramsHash, mObj);
								}else if(tag.equals(ResponsResultTag.BROWSE.getTag())) {
									// The browse element's content is read as text, so its inner
									// XML arrives escaped inside it and is parsed separately
									// below.
									resultXml = xpp.nextText();
								}									
							}
							eventType = xpp.next();
						}
						
						// 파싱 실행
						if ( resultXml != null && totalCnt > 0 && responseCnt > 0 ) {	
							// This check runs after the loop, so the count tags may come before or
							// after the browse tag.
							XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
							// The text is turned back into bytes in ConnectInfo.RESPONSE_ENCODING
							// and decoded again as ConnectInfo.CLIENT_ENCODING before the second
							// parse.
							resultXml = EncodingUtils.getString(resultXml.getBytes(ConnectInfo.RESPONSE_ENCODING), ConnectInfo.CLIENT_ENCODING);
							parser.setInput(new StringReader(resultXml));
							// Returning from inside the try still runs both finally blocks,
							// closing the stream and the client.
							return onParseXml(parser, responseCnt, totalCnt);
						}
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						// Releases the entity even when parsing threw.
						entity.consumeContent();
					}
				}
			}
		} catch (IOException e) {
			// Each handler aborts the request and records a message and type for onPostExecute;
			// IllegalStateException and XmlPullParserException are caught before the general
			// Exception so they keep their own types.
			method.abort();
			mErrorString = "IOError : " + e.getLocalizedMessage();
			eErrorType = NetworkErrorType.CLIENT_ERROR;
			
			Logger.w("I/O error while retrieving xml from " + method.getURI().getPath());
		} catch (IllegalStateException e) {
			method.abort();
			mErrorString = "IllegalStat Error : " + e.getLocalizedMessage();
			eErrorType = NetworkErrorType.CLIENT_ERROR;
			
			Logger.w("Incorrect URL: " + method.getURI().getPath());
		} catch (XmlPullParserException e) {
			method.abort();
			mErrorString = "XmlPullParser Error : " + e.getLocalizedMessage();
			eErrorType = NetworkErrorType.XML_PARSER_ERROR;
			
			Logger.w("Incorrect URL: " + method.getURI().getPath());
		}catch (Exception e) {
			method.abort();
			mErrorString = "exception : " + e.getLocalizedMessage();
			eErrorType = NetworkErrorType.CLIENT_ERROR;
			
			Logger.w("Error while retrieving xml from " + method.getURI().getPath());
		} finally {
			// Runs on every path, so the client cannot be reused after one download.
			if (mClient instanceof AndroidHttpClient) {
				((AndroidHttpClient) mClient).close();
			}else{
				mClient.getConnectionManager().shutdown();
			}
		}
		
		// null is returned for every failure and for responses without browse content;
		// mErrorString tells these cases apart.
		return null;
	}
	
	/**
	 * Only the which value 0 reports CONNECT3G_NO to the listener; any other value is ignored.
	 */
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
				
		if(arg1 == 0 && mBrowseListener != null){
			mBrowseListener.onDownloadFail(NetworkErrorType.CONNECT3G_NO, null, eErrorCode, startIndex, requestCnt, oldTotalCnt ,paramsHash, mObj);
		}
	}
	
	/**
	 * Final and created in the base constructor, so every subclass sees a non-null instance.
	 */
	protected final Header iHeader;
	
	/**
	 * Retry dialog for non-server errors; it is shown only when a listener is set, so its buttons
	 * can call mBrowseListener without a null check.
	 */
	public class InfoDialog extends Dialog implements View.OnClickListener {
		final Context mContext;
		TextView title;
        ImageButton saveButton, cancelButton;		
		
		public InfoDialog(Context context, int msgId) {
			super(context);
			mContext = context;
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			setContentView(R.layout.dialog_message);
			
			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
			dialogTitle.setVisibility(View.GONE);
			title = (TextView) findViewById(R.id.message);
			saveButton = (ImageButton) findViewById(R.id.button1);
			// button1 is drawn as retry, while button2 keeps its layout appearance.
			saveButton.setBackgroundResource(R.drawable.group_btn_retry);
			cancelButton = (ImageButton) findViewById(R.id.button2);
			
			title.setText(msgId);
			
			saveButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View v) {
			int item = v.getId();

			if( R.id.button1 == item ) {
				dismiss();
				// Retry is reported as NETWORK_RETRY, leaving the caller to start a new task,
				// since this task's client is already closed.
				mBrowseListener.onDownloadFail(NetworkErrorType.NETWORK_RETRY, mErrorString, eErrorCode, startIndex, requestCnt, oldTotalCnt,paramsHash,mObj);
			}else if( R.id.button2 == item ) {
				dismiss();
				// Dismissing reports the original error type and code.
				mBrowseListener.onDownloadFail(eErrorType, mErrorString, eErrorCode, startIndex, requestCnt, oldTotalCnt,paramsHash,mObj);
			}
		}
				
	}
	
	/**
	 * Only SERVER_400_ERROR and SERVER_ERROR_CODE count as server errors; the parameter shadows
	 * the field, so callers pass in the type to test.
	 */
	public boolean isServerError(NetworkErrorType eErrorType) {
		switch (eErrorType) {
		case SERVER_400_ERROR:
		case SERVER_ERROR_CODE:
			return true;
		default:
			return false;
		}
	}
	
	// Network 에러 발생시 타이틀 노출용 다이얼로구
	public class ServerErrorDialog extends Dialog implements View.OnClickListener {
		/**
		 * One-button dialog that shows the server's message under the network error title.
		 */
		final Context mContext;
		TextView title;
        ImageButton saveButton, cancelButton;		
		
		public ServerErrorDialog(Context context, String msg) {
			super(context);
			mContext = context;
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			setContentView(R.layout.dialog_message);
			
			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
			dialogTitle.setText(R.string.network_error_title);
			title = (TextView) findViewById(R.id.message);
			saveButton = (ImageButton) findViewById(R.id.button1);
			cancelButton = (ImageButton) findViewById(R.id.button2);
			
			// The second button is hidden, so the first button is the only way to close the
			// dialog.
			cancelButton.setVisibility(View.GONE);
			
			title.setText(msg);
			
			// Not cancelable, so the back key cannot close it and skip the listener callback.
			setCancelable(false);
			
			saveButton.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View v) {
			int item = v.getId();

			if( R.id.button1 == item ) {
				dismiss();
				// Reports the stored error type and code after dismissal.
				mBrowseListener.onDownloadFail(eErrorType, mErrorString, eErrorCode, startIndex, requestCnt, oldTotalCnt,paramsHash,mObj);
			}
		}
				
	}
	
	/**
	 * other object 셋팅
	 * 
	 * @param obj
	 */
	public void setObject(Object obj) {
		// Call before execute so the value reaches every callback, including those fired during
		// parsing.
		mObj = obj;
	}
	
	
	/** 파라메터를 추가해 주세요 <br>
	 * 서버에 전달할 파라메터를 직접 추가한다.
	 */
	protected abstract void addParams(HashMap<String, String> paramsHash);
	
	/**
	 * 서버에 전달할 Command를 추가해 주세요 
	 */
	protected abstract String getCommand();
	
	
	/**
	 * 결과에 대한 파싱을 처리한다.<br>
	 * 
	 * @param xpp : XmlPullParser
	 * @param responseCnt : 응답 카운트
	 * @param totalCnt : 전체 카운트
	 * @return 
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public abstract T onParseXml(XmlPullParser xpp, int responseCnt, int totalCnt) throws XmlPullParserException, IOException ;
}
