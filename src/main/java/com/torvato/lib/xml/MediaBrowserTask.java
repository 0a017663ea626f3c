/*
 * Turns a browse response into an IHeader whose content list gets a BrowserData for each item or
 * container element, filled from that element's attributes. Every other start and end tag goes to
 * XMLParserManager.mediaStartTag or mediaEndTag, together with the list and the record currently
 * open. That record is null before the first item or container. The request uses the BROWSE
 * command and adds no parameters of its own.
 */
package com.torvato.lib.xml;

import android.content.Context;

import com.torvato.lib.core.IData;
import com.torvato.lib.core.IHeader;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.xml.vo.BrowserData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 고위 디렉토리 리스트 파싱 구현
 *
 */
public class MediaBrowserTask extends BrowserTask<IHeader> {
    /**
     * Each constructor only forwards to the matching BrowserTask constructor; none of them sets a
     * client here.
     */
    public MediaBrowserTask(Context context, int oldTotalCount, OnBrowserListener<IHeader> handler) {
        super(context, oldTotalCount, handler);
    }

    public MediaBrowserTask(Context context, int oldTotalCount, OnBrowserListener<IHeader> handler, boolean isStopFlag) {
        super(context, oldTotalCount, handler, isStopFlag);
    }

    public MediaBrowserTask(Context context, int oldTotalCount, OnBrowserListener<IHeader> listener, ArrayList<NameValuePair> curDir) {
        super(context, oldTotalCount, listener, curDir);
    }

    public MediaBrowserTask(Context context, int oldTotalCount, OnBrowserListener<IHeader> listener, ArrayList<NameValuePair> curDir, boolean isUI) {
        super(context, oldTotalCount, listener, curDir, isUI);
    }

    public MediaBrowserTask(Context context, int oldTotalCount, OnBrowserListener<IHeader> listener, HashMap<String, String> requestParams) {
        super(context, oldTotalCount, listener, requestParams);
    }

    public MediaBrowserTask(Context context, int oldTotalCount, OnBrowserListener<IHeader> listener, HashMap<String, String> requestParams, boolean isUI) {
        super(context, oldTotalCount, listener, requestParams, isUI);
    }

    @Override
    protected String getCommand() {
        return XMLProtocol.RequestCommand.BROWSE.getCommand();
    }

    /**
     * 추가적인 Get/Post파라미터 구성시 사용 ==> 기본은 아무 처리도 하지 않음.
     */
    @Override
    protected void addParams(HashMap<String, String> requestParams) {
    }

    /**
     * 고위 디렉토리 리스트 파싱 구현
     */
    @Override
    public IHeader onParseXml(XmlPullParser xpp, int mRequestCnt, int mStartIndex) throws XmlPullParserException, IOException {

        // The header is filled before parsing: number returned is mRequestCnt and the total is
        // mStartIndex, which this method never changes itself.
        ArrayList<IData> iDataList = new ArrayList<IData>();
        iHeader.setNumberReturned(mRequestCnt);
        iHeader.setTotlaContents(mStartIndex);
        iHeader.setContentData(iDataList);

        int eventType = xpp.getEventType();
        String curPullData = "";

        BrowserData object = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    curPullData = StringUtil.nvlTrim(xpp.getName(), "");

                    // An item copies id, refID, parentID and restricted from its attributes, each
                    // trimmed with an empty fallback; it gets no childCount or searchable.
                    if (curPullData.equals(XMLProtocol.ItemContentsTag.item.getTag())) {
                        object = new BrowserData();
                        iDataList.add(object);
                        object.id = StringUtil.nvlTrim(xpp.getAttributeValue("", XMLProtocol.MainAttribute.id.toString()), "");
                        object.refID = StringUtil.nvlTrim(xpp.getAttributeValue("", XMLProtocol.MainAttribute.refID.toString()), "");
                        object.parentID = StringUtil.nvlTrim(xpp.getAttributeValue("", XMLProtocol.MainAttribute.parentID.toString()), "");
                        object.restricted = StringUtil.nvlTrim(xpp.getAttributeValue("", XMLProtocol.MainAttribute.restricted.toString()), "");
                    } else if (curPullData.equals(XMLProtocol.ItemContentsTag.container.getTag())) {
                        object = new BrowserData();
                        iDataList.add(object);
                        // A container is flagged with isContainer and takes childCount and
                        // searchable in place of refID.
                        object.isContainer = true;
                        object.id = StringUtil.nvlTrim(xpp.getAttributeValue("", XMLProtocol.MainAttribute.id.toString()), "");
                        object.parentID = StringUtil.nvlTrim(xpp.getAttributeValue("", XMLProtocol.MainAttribute.parentID.toString()), "");
                        object.restricted = StringUtil.nvlTrim(xpp.getAttributeValue("", XMLProtocol.MainAttribute.restricted.toString()), "");
                        object.childCount = StringUtil.nvlTrim(xpp.getAttributeValue("", XMLProtocol.MainAttribute.childCount.toString()), "");
                        object.searchable = StringUtil.nvlTrim(xpp.getAttributeValue("", XMLProtocol.MainAttribute.searchable.toString()), "");
                    } else {
                        // Other tags are delegated with the open record. Before the first item or
                        // container, object is still null.
                        XMLParserManager.mediaStartTag(mContext, xpp, iDataList, object);
                    }

                    break;

                case XmlPullParser.END_TAG:
                    curPullData = StringUtil.nvlTrim(xpp.getName(), "");
                    // Only the item end tag clears object. A container's end tag goes to
                    // mediaEndTag, and the container stays current until the next item or
                    // container opens, so later tags are still delegated with it.
                    if (curPullData.equals(XMLProtocol.ItemContentsTag.item.getTag())) {
                        object = null;
                    } else {
                        XMLParserManager.mediaEndTag(xpp, iDataList, object);
                    }
                    break;

                case XmlPullParser.TEXT:
                    break;
            }

            eventType = xpp.next();
        }
        return (IHeader) iHeader;
    }
}
