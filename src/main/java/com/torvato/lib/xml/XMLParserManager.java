/*
 * Fills value objects from XML pull-parser events and reads short result documents. mediaStartTag
 * is called while the parser sits on a start tag and copies that element's text or attributes into
 * a BrowserData, appending ResourceData and SearchClass entries whose attributes are read through
 * getResAttrValue before the element text is consumed. The parserCommon family instead drives the
 * parser from its current event to END_DOCUMENT, collecting error and result text into a result
 * object and catching exceptions inside the loop instead of passing them on.
 */
package com.torvato.lib.xml;

import android.content.Context;

import com.torvato.lib.core.IData;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.xml.XMLProtocol.ItemInfo;
import com.torvato.lib.xml.XMLProtocol.NetworkErrorCode;
import com.torvato.lib.xml.XMLProtocol.PasswordMethodEnum;
import com.torvato.lib.xml.XMLProtocol.ResourceAttribute;
import com.torvato.lib.xml.XMLProtocol.ResponsResultTag;
import com.torvato.lib.xml.vo.BrowserData;
import com.torvato.lib.xml.vo.ResourceData;
import com.torvato.lib.xml.vo.SearchClass;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static com.torvato.lib.xml.XMLProtocol.networkErrorCodePrefix;

public class XMLParserManager {

	/**
	 * Does nothing when browseData is null, and iData is not read. Each matched tag consumes its
	 * element text with nextText, directly or in a helper, which leaves the parser on the matching
	 * end tag; unmatched tags are left where they are.
	 */
	public static void mediaStartTag(Context mContext, XmlPullParser xpp, ArrayList<IData> iData, BrowserData browseData)
	throws XmlPullParserException,IOException {
		String itemTag = StringUtil.nvlTrim(xpp.getName(),"");

		if( browseData != null ) {
			if ( itemTag.equals( ItemInfo.CREATOR.getItem() ) ) {
				browseData.dcCreator = StringUtil.nvlTrim( xpp.nextText(),"");
			} else if ( itemTag.equals( ItemInfo.TITLE.getItem() ) ) {
				browseData.dcTitle = StringUtil.nvlTrim( xpp.nextText(),"");
			} else if ( itemTag.equals( ItemInfo.DATE.getItem() ) ) {
				browseData.dcDate = StringUtil.nvlTrim( xpp.nextText(),"");
				// For a date such as 2015-03-07T10:20:00 the part before the first 'T' becomes
				// 2015.03.07, while a date with no 'T' is kept exactly as read, case included.
				if( false == StringUtil.isTrimEmpty(browseData.dcDate) ) {
					String date = browseData.dcDate.toUpperCase();
					int len = date.length();
					int startIndex = date.indexOf('T');

					if( startIndex >= 0 && startIndex < len ) {
						// YYYY-MM-DD 만 보여주기 위해서..
						browseData.dcDate = date.substring(0, startIndex).replace('-', '.');
					}
				}
			} else if ( itemTag.equals( ItemInfo.EXTENSION.getItem() ) ) {
				browseData.dcExtension = StringUtil.nvlTrim( xpp.nextText(),"");
			} else if ( itemTag.equals( ItemInfo.ICON.getItem() ) ){
				browseData.upnpIcon = StringUtil.nvlTrim( xpp.nextText(),"");
			} else if ( itemTag.equals( ItemInfo.RESOURCE.getItem() )) {
				ResourceData resourceData = new ResourceData();

				if( browseData.res == null ) {
					browseData.res = new ArrayList<ResourceData>();
				}

				// The entry is added before its fields are filled, so it stays in res even if
				// parserResource throws.
				browseData.res.add( resourceData );
				parserResource(mContext, xpp, resourceData);
			} else if ( itemTag.equals( ItemInfo.UPNP_SEARCH_CLASS.getItem()) ) {
				SearchClass searchClass = new SearchClass();

				if( browseData.searchClass == null ) {
					browseData.searchClass = new ArrayList<SearchClass>();
				}
				browseData.searchClass.add( searchClass );

				parserSearchClass(xpp, searchClass );
			} else if ( itemTag.equals( ItemInfo.UPNP_CLASS.getItem()) ) {
				browseData.upnpClass = StringUtil.nvlTrim( xpp.nextText(),"");
			} else if ( itemTag.equals( ItemInfo.UPNP_ALBUM.getItem()) ) {
				browseData.upnpAlbum = StringUtil.nvlTrim( xpp.nextText(),"");
			} else if ( itemTag.equals( ItemInfo.UPNP_ARTIST.getItem()) ) {
				browseData.upnpArtist = StringUtil.nvlTrim( xpp.nextText(),"");
				// Lower-casing first means Unknown and UNKNOWN are cleared as well.
				if( browseData.upnpArtist.toLowerCase().equals("unknown" )) {
					browseData.upnpArtist = "";
				}
			} else if ( itemTag.equals( ItemInfo.UPNP_GENRE.getItem()) ) {
				browseData.upnpGenre = StringUtil.nvlTrim( xpp.nextText(),"");
			} else if ( itemTag.equals( ItemInfo.UPNP_ORIGINAL_TRACK_NUMBER.getItem()) ) {
				browseData.upnpOriginalTrackNumber = StringUtil.nvlTrim( xpp.nextText(),"");
			}
		}
	}

	public static void mediaEndTag( XmlPullParser xpp, ArrayList<IData> iData, BrowserData browseData) throws XmlPullParserException, IOException{
	}

	/* 공통으로 사용하는 XML Parser
	 * errorCode, errorDescription 과 startTag 값 한개를 parser
	 * */

	public static ParserCommonResult parserCommon( XmlPullParser xpp,String startTag) {
		// This check sits outside the try, so a null startTag reaches the caller instead of
		// becoming an error code.
		if( startTag == null )
			throw new NullPointerException();

		ParserCommonResult parserCommon = new ParserCommonResult();
		// successMsg1 starts as the MD5 constant's result and is replaced only when a startTag
		// element is read.
		parserCommon.successMsg1 = PasswordMethodEnum.MD5.getResult();

		// Any exception stops parsing and marks the result as an error, so a reply that breaks off
		// is not taken for a whole one.
		try {

			int eventType;
			eventType = xpp.getEventType();

			while( eventType != XmlPullParser.END_DOCUMENT ) {

				switch( eventType ) {
				case XmlPullParser.START_TAG:
					String itemTag = xpp.getName();

					// The branches are tried in order, so if startTag equals an error tag name,
					// the error branch handles it.
					if( itemTag.equals( ResponsResultTag.ERROR_CODE.getTag()) ) {
						try {
							String errorCode = xpp.nextText().trim();

							// The element text is joined to networkErrorCodePrefix and looked up
							// by constant name; text that names no constant raises
							// IllegalArgumentException and maps to OTHER_ERROR.
							parserCommon.eErrorCode = NetworkErrorCode.valueOf( networkErrorCodePrefix + errorCode);
						} catch( IllegalArgumentException e ) {
							parserCommon.eErrorCode = NetworkErrorCode.OTHER_ERROR;
						} catch( Exception e ) {
							parserCommon.eErrorCode = NetworkErrorCode.OTHER_ERROR;
						}

					} else if( itemTag.equals( ResponsResultTag.ERROR_DESCRIPTION.getTag()) ) {
						parserCommon.mErrorString = xpp.nextText();
					}

					else if( itemTag.equals( startTag ) ) {
						parserCommon.successMsg1 = StringUtil.nvlTrim(xpp.nextText(), "");
					}
					break;
				}
				// next() after nextText is correct because nextText stops on the end tag, so the
				// following start tag is not skipped.
				eventType = xpp.next();
			}
		} catch( Exception e ) {
			// A failure while reading, such as a malformed document, overwrites any code parsed so
			// far with OTHER_ERROR, while fields already set are kept.
			parserCommon.eErrorCode = NetworkErrorCode.OTHER_ERROR;
		}
		return parserCommon;
	}

	// 홈모니터링 결과 메시지
	public static ParserHomeMonitorComResult parserHomeMonitorCommon( XmlPullParser xpp,String startTag) {
		if( startTag == null )
			throw new NullPointerException();

		ParserHomeMonitorComResult parserCommon = new ParserHomeMonitorComResult();
		// resultMsg stays "ok" unless a startTag element is found or parsing fails.
		parserCommon.resultMsg = "ok";

		try {

			int eventType;
			eventType = xpp.getEventType();

			while( eventType != XmlPullParser.END_DOCUMENT ) {

				switch( eventType ) {
				case XmlPullParser.START_TAG:
					String itemTag = StringUtil.nvlTrim(xpp.getName(), "");

					// output is matched only so that it takes none of the other branches.
					if( itemTag.equals( "output" ) ) {
					} else if( itemTag.equals( "errorMsg" ) ) {
						parserCommon.mErrorString = xpp.nextText();
					} else if( itemTag.equals( startTag ) ) {
						parserCommon.resultMsg = StringUtil.nvlTrim(xpp.nextText(), "");
					} else if ( itemTag.equals("errorCode") ) {
						// The errorCode element's text is stored as a session code string, not
						// mapped to an enum as in parserCommon.
						parserCommon.mSessionCode = StringUtil.nvlTrim( xpp.nextText(), "");
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch( Exception e ) {
			// Failure leaves resultMsg empty, which differs from the initial ok.
			parserCommon.resultMsg = "";
		}
		return parserCommon;
	}


	/**
	 * checkValue reports whether any startTag element's text equals menu under
	 * StringUtil.equalData. Once a match is found, later startTag elements are no longer read with
	 * nextText. The result element's text goes into resultMsg unnormalised.
	 */
	public static ParserHomeMonitorComResult parserHomeMonitorMenu( XmlPullParser xpp,String startTag, String menu) {
		if( startTag == null )
			throw new NullPointerException();

		ParserHomeMonitorComResult parserCommon = new ParserHomeMonitorComResult();

		try {
			parserCommon.resultMsg = "ok";

			int eventType;
			eventType = xpp.getEventType();

			while( eventType != XmlPullParser.END_DOCUMENT ) {

				switch( eventType ) {
				case XmlPullParser.START_TAG:
					String itemTag = StringUtil.nvlTrim(xpp.getName(), "");

					if( itemTag.equals( "output" ) ) {
					} else if( itemTag.equals( "errorMsg" ) ) {
						parserCommon.mErrorString = xpp.nextText();
					} else if( itemTag.equals( "result" ) ) {
						parserCommon.resultMsg = xpp.nextText();
					} else if( itemTag.equals( startTag )  ) {
						if( parserCommon.checkValue == false ) {
							if( StringUtil.equalData(StringUtil.nvlTrim(xpp.nextText(), ""), menu) ) {
								parserCommon.checkValue = true;
							}
						}
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch( Exception e ) {
			parserCommon.resultMsg = "";
		}
		return parserCommon;
	}

	///////////////////////////////////////////////////////////////////////

	private static void parserResource( Context mContext, XmlPullParser xpp, ResourceData resourceData) throws XmlPullParserException, IOException {
		// Attributes must be read before nextText, because nextText moves the parser past the
		// start tag where the attributes are available.
		resourceData.size = getResAttrValue( xpp, "", ResourceAttribute.size );
		resourceData.duration = getResAttrValue( xpp, "", ResourceAttribute.duration);
		resourceData.bitrate = getResAttrValue( xpp, "", ResourceAttribute.bitrate);
		resourceData.sampleFrequency = getResAttrValue( xpp, "", ResourceAttribute.sampleFrequency);
		resourceData.bitsPerSample = getResAttrValue( xpp, "", ResourceAttribute.bitsPerSample);
		resourceData.nrAudioChannels = getResAttrValue( xpp, "", ResourceAttribute.nrAudioChannels );
		resourceData.resolution = getResAttrValue( xpp, "", ResourceAttribute.resolution );
		resourceData.colorDepth = getResAttrValue( xpp, "", ResourceAttribute.colorDepth );
		resourceData.protocolInfo = getResAttrValue( xpp, "", ResourceAttribute.protocolInfo);
		resourceData.protection = getResAttrValue( xpp, "", ResourceAttribute.protection);

		resourceData.importUri = StringUtil.nvlTrim( xpp.nextText(), "");

		// The formatted size and duration are derived from the raw attribute strings, which
		// getResAttrValue defaults to "" when it finds nothing.
		resourceData.fixedSize = StringUtil.changeSize2FormattedSize(resourceData.size);
		resourceData.fixedDuration = StringUtil.changetime2FormattedString(mContext, resourceData.duration);
	}

	/**
	 * As in parserResource, the attributes are read first and the element text last.
	 */
	private static void parserSearchClass( XmlPullParser xpp, SearchClass searchClass) throws XmlPullParserException, IOException {
		searchClass.includeDerived = getResAttrValue( xpp, "", ResourceAttribute.includeDerived);
		searchClass.name = getResAttrValue(xpp, "", ResourceAttribute.name);
		searchClass.searchClass = StringUtil.nvlTrim(xpp.nextText(), "");
	}

	/**
	 * Uses "" as the default value.
	 */
	public static String getResAttrValue( XmlPullParser xpp, String namespace, ResourceAttribute name) {
		return getResAttrValue(xpp, namespace, name,"");
	}

	/**
	 * The lookup always passes the empty namespace instead of the namespace argument, and uses
	 * name.toString() as the attribute name; defaultValue is handed to nvlTrim together with the
	 * raw value.
	 */
	public static String getResAttrValue( XmlPullParser xpp, String namespace, ResourceAttribute name, String defaultValue ) {
		return StringUtil.nvlTrim(xpp.getAttributeValue("", name.toString() ),defaultValue);
	}
}
