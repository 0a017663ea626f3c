/*
 * Fetches a home-monitoring XML response over HTTP and builds an IHeader whose content list holds
 * a CamInfoData for each usbCamList element and a MjpegRecData for each recFileList element.
 * downLoadXml runs the request on mClient, opens a namespace-aware pull parser on the body and
 * passes it to onParseXml. onParseXml sends the child tags of the open record to usbCamListTag or
 * recFileListTag. Status, exception and errorCode/result/errorMsg problems go into the inherited
 * error fields instead of being thrown. getMethodType attaches the cookie store given to
 * setCookieStore, and the static flag picks POST or GET for every instance.
 */
package com.torvato.lib.xml;

import android.content.Context;

import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.IHeader;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.xml.vo.CamInfoData;
import com.torvato.lib.xml.vo.MjpegRecData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HomeMonitoringTask extends BrowserTask<IHeader> {
    // Home 모니터링 호출시 HttpGet, HttpPost 결정
    public static boolean isHomeMonitoringHttpPost = false;

    // HomeMonitoring http Cookie 관리자
    private CookieStore mCookieStore = null;

    /**
     * Every constructor forwards to the matching BrowserTask constructor and then installs its own
     * DefaultHttpClient, because getMethodType casts mClient to that class to attach the cookie
     * store.
     */
    public HomeMonitoringTask(Context context, int oldTotalCnt, OnBrowserListener<IHeader> listener) {
        super(context, oldTotalCnt, listener);
        mClient = new DefaultHttpClient();
    }

    public HomeMonitoringTask(Context context, int oldTotalCnt, OnBrowserListener<IHeader> listener, ArrayList<NameValuePair> nvps) {
        super(context, oldTotalCnt, listener, nvps);
        mClient = new DefaultHttpClient();
    }

    public HomeMonitoringTask(Context context, int oldTotalCnt, OnBrowserListener<IHeader> listener, ArrayList<NameValuePair> nvps, boolean isUI) {
        super(context, oldTotalCnt, listener, nvps, isUI);
        mClient = new DefaultHttpClient();
    }

    public HomeMonitoringTask(Context context, int oldTotalCnt, OnBrowserListener<IHeader> listener, HashMap<String, String> requestParams) {
        super(context, oldTotalCnt, listener, requestParams);
        mClient = new DefaultHttpClient();
    }

    public HomeMonitoringTask(Context context, int oldTotalCnt, OnBrowserListener<IHeader> listener, HashMap<String, String> requestParams, boolean isUI) {
        super(context, oldTotalCnt, listener, requestParams, isUI);
        mClient = new DefaultHttpClient();
    }

    public HomeMonitoringTask(Context context, int oldTotalCnt, OnBrowserListener<IHeader> listener, boolean isPostProcess) {
        super(context, oldTotalCnt, listener, isPostProcess);
        mClient = new DefaultHttpClient();
    }

    /**
     * 추가적인 Get/Post파라미터 구성시 사용 ==> 기본은 아무 처리도 하지 않음.
     */
    @Override
    protected void addParams(HashMap<String, String> requestParams) {
    }

    @Override
    protected String getCommand() {
        return XMLProtocol.RequestHomeMonitorCommand.HOME_MONITOR.getCommand();
    }

    /**
     * 외부에서 Cookie 저장소를 지정할 수 있도록 제공
     */
    public void setCookieStore(CookieStore cookieStore) {
        mCookieStore = cookieStore;
    }

    /**
     * Copies the text of one child element of a usbCamList record into camListData and ignores
     * unknown tag names and a null record. nextText leaves the parser on that element's end tag,
     * so the main loop's next() steps past it.
     */
    public void usbCamListTag(XmlPullParser xpp, ArrayList<IData> iDataList, CamInfoData camListData)
            throws XmlPullParserException, IOException {
        String curPullData = StringUtil.nvlTrim(xpp.getName(), "");
        if (camListData != null) {
            if (curPullData.equals("recordingPath")) {
                camListData.recordingPath = StringUtil.nvlTrim(xpp.nextText(), "");
            } else if (curPullData.equals("usbCamName")) {
                camListData.usbCamName = StringUtil.nvlTrim(xpp.nextText(), "");
            } else if (curPullData.equals("portNum")) {
                camListData.portNum = StringUtil.nvlTrim(xpp.nextText(), "");
            } else if (curPullData.equals("usbCamBrand")) {
                // iDataList already holds the current record, because onParseXml adds it when
                // usbCamList opens. So the first camera becomes "Cam1. " plus its trimmed brand,
                // and recFileList records in the same list raise the number too.
                camListData.usbCambrand = "Cam" + iDataList.size() + ". " + StringUtil.nvlTrim(xpp.nextText(), "");
            } else if (curPullData.equals("usbVideoNum")) {
                camListData.usbVideoNum = StringUtil.nvlTrim(xpp.nextText(), "");
            }
        }
    }

    public void recFileListTag(XmlPullParser xpp, ArrayList<IData> iDataList, MjpegRecData mjpeRecData)
            throws XmlPullParserException, IOException {
        String curPullData = StringUtil.nvlTrim(xpp.getName(), "");
        if (mjpeRecData != null) {
            if (curPullData.equals("number")) {
                mjpeRecData.id = StringUtil.nvlTrim(xpp.nextText(), "");
            } else if (curPullData.equals("thumbnailName")) {
                mjpeRecData.thumbnailName = StringUtil.nvlTrim(xpp.nextText(), "");
            } else if (curPullData.equals("recordingPath")) {
                mjpeRecData.recordingPath = StringUtil.nvlTrim(xpp.nextText(), "");
            } else if (curPullData.equals("fileName")) {
                mjpeRecData.fileName = StringUtil.nvlTrim(xpp.nextText(), "");
            } else if (curPullData.equals("recordingDate")) {
                mjpeRecData.recordingDate = StringUtil.nvlTrim(xpp.nextText(), "");
                // The trimmed raw text is replaced by the result of utcTime2FormattedDate, so the
                // field ends up holding the converted form.
                mjpeRecData.recordingDate = StringUtil.utcTime2FormattedDate(mjpeRecData.recordingDate);
            }
        }
    }

    /**
     * Walks the pull events once and builds the header in place. The list is attached before
     * parsing, so records show up in it as they open, and tmpData marks the record that later
     * child tags belong to. Header tags are tested before the record dispatch, so a child named
     * result, errorMsg or totalCount is treated as a header tag even inside a record.
     */
    @Override
    public IHeader onParseXml(XmlPullParser xpp, int mRequestCnt, int mStartIndex) throws XmlPullParserException, IOException {
        CamInfoData camListData;
        MjpegRecData mjpegRecData;
        ArrayList<IData> iDataList = new ArrayList<>();
        // The total starts as mStartIndex and is replaced only when a totalCount element is read.
        iHeader.setNumberReturned(mRequestCnt);
        iHeader.setTotlaContents(mStartIndex);
        iHeader.setContentData(iDataList);

        int eventType = xpp.getEventType();
        String curPullData = "";

        IData tmpData = null;
        String strResult = "";

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    curPullData = StringUtil.nvlTrim(xpp.getName(), "");

                    // Only the presence of errorCode matters; its text is not read.
                    if (curPullData.equals("errorCode")) {
                        // Errorcode Tag ==> 세션 에러
                        eErrorType = XMLProtocol.NetworkErrorType.HOME_MONITOR_SESSION_ERROR;
                    } else if (curPullData.equals("result")) {
                        strResult = StringUtil.nvlTrim(xpp.nextText(), "");
                        // Any text other than exactly ok after trimming, including an empty
                        // element, sets OTHER_ERROR and leaves the error type as it was.
                        if (!strResult.equals("ok")) {
                            eErrorCode = XMLProtocol.NetworkErrorCode.OTHER_ERROR;
                        }
                    } else if (curPullData.equals("errorMsg")) {
                        // errorMsg sets SERVER_ERROR_CODE only when no type is set yet, so an
                        // earlier errorCode keeps the session error. The message is stored either
                        // way.
                        if (XMLProtocol.NetworkErrorType.NO_ERROR == eErrorType) {
                            eErrorType = XMLProtocol.NetworkErrorType.SERVER_ERROR_CODE;
                        }
                        mErrorString = StringUtil.nvlTrim(xpp.nextText(), "");
                    } else if (curPullData.equals("usbCamList")) {
                        camListData = new CamInfoData();
                        tmpData = camListData;
                        // The record is added before its children are parsed, so it stays in the
                        // list even if it has no children.
                        iDataList.add(tmpData);
                    } else if (curPullData.equals("recFileList")) {
                        mjpegRecData = new MjpegRecData();
                        tmpData = mjpegRecData;
                        iDataList.add(tmpData);
                    } else if (curPullData.equals("totalCount")) {
                        strResult = StringUtil.nvlTrim(xpp.nextText(), "");
                        // Empty or non-numeric text makes Integer.parseInt throw
                        // NumberFormatException, which the general catch in downLoadXml reports as
                        // CLIENT_ERROR.
                        iHeader.setTotlaContents(Integer.parseInt(strResult));
                    } else if (tmpData instanceof CamInfoData) {
                        usbCamListTag(xpp, iDataList, (CamInfoData) tmpData);
                    } else if (tmpData instanceof MjpegRecData) {
                        recFileListTag(xpp, iDataList, (MjpegRecData) tmpData);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    curPullData = StringUtil.nvlTrim(xpp.getName(), "");
                    // Closing a record clears tmpData, so tags between records are not written
                    // into the previous one.
                    if (curPullData.equals("usbCamList")) {
                        tmpData = null;
                    } else if (curPullData.equals("recFileList")) {
                        tmpData = null;
                    }
                    break;

                case XmlPullParser.TEXT:
                    break;
            }
            eventType = xpp.next();
        }
        return (IHeader) iHeader;
    }

    /**
     * Returns the parsed header only for a 200 response whose body parsed without an exception,
     * and null otherwise. A null entity returns null without setting any error field; every other
     * failure records mErrorString and eErrorType.
     */
    @Override
    protected IHeader downLoadXml() {
        // Prepare the HTTP request.
        HttpUriRequest method = getMethod();
        IHeader iResultXml = null;

        // Execute the HTTP request.
        HttpResponse response = null;
        try {
            response = mClient.execute(method);

            // Validate the response status code.
            int result = response.getStatusLine().getStatusCode();
            
            // Every other status, other 2xx codes included, is reported as SERVER_400_ERROR. A 404
            // gives "404 while retrieving xml from " followed by the request URI.
            if (result == HttpStatus.SC_OK) {
                // Pull out the response entity from HTTP Response.
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    // response entity is null.
                    return iResultXml;
                }

                InputStream inputStream = null;

                // Pull content stream from response.
                try {
                    inputStream = entity.getContent();

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    // With namespace awareness on, getName returns local names, and those are what
                    // onParseXml compares against.
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();

                    // The body is decoded with ConnectInfo.CLIENT_ENCODING, passed explicitly
                    // instead of being left for the parser to detect.
                    xpp.setInput(inputStream, ConnectInfo.CLIENT_ENCODING);
                    // The inherited responseCnt and totalCnt seed the header's number returned and
                    // total contents.
                    iResultXml = onParseXml(xpp, responseCnt, totalCnt);
                } finally {
                    // Runs even when parsing throws, so the stream is closed and the entity
                    // consumed before the outer catch records the error.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            } else {
                mErrorString = result + " while retrieving xml from " + method.getURI().toString();
                eErrorType = XMLProtocol.NetworkErrorType.SERVER_400_ERROR;
                Logger.w("Error " + result + " while retrieving xml from " + method.getURI().toString());
            }

        } catch (IOException e) {
            // Every failure aborts the request before the error is recorded. The last clause takes
            // anything not matched earlier, such as the NumberFormatException from totalCount.
            method.abort();
            mErrorString = "IOError : " + e.getLocalizedMessage();
            eErrorType = XMLProtocol.NetworkErrorType.CLIENT_ERROR;
            Logger.w("I/O error while retrieving xml from " + method.getURI().toString());

        } catch (IllegalStateException e) {
            method.abort();
            mErrorString = "IllegalStat Error : " + e.getLocalizedMessage();
            eErrorType = XMLProtocol.NetworkErrorType.CLIENT_ERROR;
            Logger.w("Incorrect URL: " + method.getURI().toString());

        } catch (XmlPullParserException e) {
            method.abort();
            mErrorString = "XmlPullParser Error : " + e.getLocalizedMessage();
            eErrorType = XMLProtocol.NetworkErrorType.XML_PARSER_ERROR;
            Logger.w("Incorrect URL: " + method.getURI().toString());
        } catch (Exception e) {
            method.abort();
            mErrorString = "exception : " + e.getLocalizedMessage();
            eErrorType = XMLProtocol.NetworkErrorType.CLIENT_ERROR;
            Logger.w("Error while retrieving xml from " + method.getURI().toString());
        } finally {
            // Runs on every path, including the early return for a null entity.
            mClient.getConnectionManager().shutdown();
        }
        return iResultXml;
    }

    /**
     * HomeMoinotring Get/Post 처리
     */
    @Override
    protected HttpUriRequest getMethodType(String mSampleUrl) {
        // Http Cookie 지정(client에 세션아이디는 쿠키 형태로 저장 ==> 이후 다시 페이지를
        // 요청시 값을 재 셋팅하여 유지한다(Home Monitoring)
        ((DefaultHttpClient) mClient).setCookieStore(mCookieStore);

        // config post/get process
        return (isHomeMonitoringHttpPost ? new HttpPost(mSampleUrl) : new HttpGet(mSampleUrl));
    }
}
