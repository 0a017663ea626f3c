/*
 * Gathers the strings and enums used to build requests to two server services and to read their
 * XML replies: the /rms media service and the home-monitor service. RequestCommand and
 * RequestHomeMonitorCommand turn a sub-path into a full URL using shared static fields in
 * ConnectInfo. The first time the port field is null, they fill in a default port. The remaining
 * types give one spelling for each request parameter, reply tag, item element, attribute and error
 * code.
 */
package com.torvato.lib.xml;

import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.util.StringUtil;

public class XMLProtocol {
	/**
	 * Prefixing a server error code with this gives a NetworkErrorCode constant name, e.g. "CODE_"
	 * + "701" is "CODE_701"; NO_ERROR and OTHER_ERROR do not follow this pattern.
	 */
	public static String networkErrorCodePrefix ="CODE_";
	
	/**
	 * 에러 코드
	 */
	public enum NetworkErrorCode{
		/**
		 * Each constant pairs the code text with a description; for the numeric ones getErrorCode
		 * returns the digits without the prefix, e.g. CODE_802 returns "802".
		 */
		NO_ERROR    			("NO_ERROR"  			, "NO_ERROR"),
		OTHER_ERROR 			("OTHER_ERROR" 		, "OTHER_ERROR"),
		CODE_401    			("401"  			, "unknown action"),
		CODE_701    			("701"  			, "No such object"),
		CODE_709    			("709"  			, "Unsupported or invalid sort criteria"),
		CODE_720    			("720"  			, "Cannot process the request"),
		CODE_708    			("708"  			, "Unsupported or invalid search criteria"),
		CODE_710    			("710"  			, "No such container"),
		CODE_801    			("801"  			, "Invalid User"),
		CODE_802    			("802"  			, "Invalid Password"),
		CODE_803    			("803"  			, "Invalid Session");

		private String errorCode;
		private String errorDesc;
		
		private NetworkErrorCode(String errorCode, String errorDesc) {
			this.errorCode = errorCode;
			this.errorDesc = errorDesc;
		}

		public String getErrorCode() {
			return errorCode;
		}
		
		public String getDescription(){
			return errorDesc;
		}
	}
	
	/**
	 * Network error Type
	 */
	public enum NetworkErrorType {
		/**
		 * Coarse outcome kinds of a request, kept separate from the per-code values in
		 * NetworkErrorCode.
		 */
		NO_ERROR, 
		CANCELLED,
		NETWORK_RETRY,
		CLIENT_ERROR,//ArgumentException 과 같이 네트워크 에러가 아닌...
		XML_PARSER_ERROR,
		CONNECT3G_NO,
		SERVER_400_ERROR,
		SERVER_ERROR_CODE, //Response XML의 <property><errorCode> <errorDescription> 
		HOME_MONITOR_SESSION_ERROR; 
	}

	/**
	 * Browse 명령을 보낼 때 사용하는 ObjectId
	 */
	public class BrowseObjectId {
		/**
		 * ObjectID strings, one per media kind, for use as the PARAM_OBJECT_ID value of a Browse
		 * request.
		 */
		public static final String OBJECTID_MOUSIC 	= "4";
		public static final String OBJECTID_VIDEO 		= "30";
		public static final String OBJECTID_PHOTO 		= "50";
		public static final String OBJECTID_BROWSER 	= "11";
	}


	/**
	 * Browse 명령을 보낼 때 사용하는 Subcommand Param
	 */
	public interface BrowseParams {
		/**
		 * Names are case-sensitive strings, grouped by blank lines into browse paging keys,
		 * container and search keys, and session or login keys.
		 */
		public static final String PARAM_OBJECT_ID 		= "ObjectID";
		public static final String PARAM_BROWSE_FLAG 	= "BrowseFlag";
		public static final String PARAM_FILTER 			= "Filter";
		public static final String PARAM_STARTING_INDEX 	= "StartingIndex";
		public static final String PARAM_REQUESTED_COUNT = "RequestedCount";
		public static final String PARAM_SORT_CRITERIA 	= "SortCriteria";

		public static final String PARAM_CONTAINER_ID 	= "ContainerID";
		public static final String PARAM_SEARCH_CRITERIA = "SearchCriteria";
		public static final String PARAM_UPDATE_ID 		= "UpdateID";

		public static final String PARAM_SESSION_ID 		= "SessionID";
		public static final String PARAM_USER 			= "User";
		public static final String PARAM_PASSWORD 		= "Password";
	}


	/**
	 * Request Browser Command Type
	 */
	public class BrowseFlag {
		/**
		 * The two values accepted for the BrowseFlag parameter: the object's own metadata, or its
		 * direct children.
		 */
		public final static String BROWSE_METADATA 				= "BrowseMetadata";
		public final static String BROWSE_DIRECT_CHILDREN 		= "BrowseDirectChildren";
	}


	/**
	 * xml parsing 을 할 때, 결과를 파싱하기 위한 요청 명령 상수
	 */
	public enum RequestCommand {
		/**
		 * Each constant holds a sub-path under /rms; getSubCommand returns it alone, while
		 * getCommand prefixes protocol, server path and port.
		 */
		BROWSE 						("/rms/Browse"),
		SEARCH 						("/rms/Search"),
		SYSTEM_UPDATE_ID       	("/rms/GetSystemUpdateID"),
		SORT_CAPS         			("/rms/GetSortCapabilities"),
		SEARCH_CAPS       		("/rms/GetSearchCapabilities"),
		SESSION_ID     			("/rms/GetSessionID"),
		PASSWORD_METHOD      	("/rms/GetPasswordMethod");

		private String command;
		private RequestCommand(String command){
			this.command = command;
		}

		public String getSubCommand(){
			return command;
		}
		
		/**
		 * Rebuilds the URL from ConnectInfo's static fields on every call, so a later change to
		 * SERVER_PATH or SERVER_PORT affects every following request.
		 */
		public String getCommand(){
			
			// A null port is replaced with the default and written back to the shared ConnectInfo
			// field, so later calls and other readers see the default too.
			if(ConnectInfo.SERVER_PORT == null){
				ConnectInfo.SERVER_PORT = ConnectInfo.DEFAULT_SERVER_PORT;
			}
			
			// An empty port leaves out the colon; otherwise the port is inserted after the path,
			// e.g. port "8080" with BROWSE gives REQUEST_PROTOCOL + SERVER_PATH +
			// ":8080/rms/Browse".
			return StringUtil.isEmpty(ConnectInfo.SERVER_PORT) ? (ConnectInfo.REQUEST_PROTOCOL + ConnectInfo.SERVER_PATH + command) :
															   (ConnectInfo.REQUEST_PROTOCOL + ConnectInfo.SERVER_PATH + ":" + ConnectInfo.SERVER_PORT + command);
		}
	}
	
	/**
	 * =================================================================================
	 * Home Monitoring Start
	 * =================================================================================
	 */
	public static final String MOME_MONITORING_RESULT_OK = "ok";
	public static final String TAG_RESPONSE = "Response";
	
	/**
	 * xml parsing 을 할 때, 결과를 파싱하기 위한 요청 명령 상수
	 */
	public enum RequestHomeMonitorCommand {
		HOME_MONITOR			("/xml"),
		HOME_MONITOR_REC_DOWN	("/download/from_share");

		private String command;
		private RequestHomeMonitorCommand(String command){
			this.command = command;
		}

		public String getSubCommand(){
			return command;
		}
		
		/**
		 * Same URL scheme as RequestCommand.getCommand but on SERVER_HOME_MONITOR_PORT, so the two
		 * services share REQUEST_PROTOCOL and SERVER_PATH and differ only in port and sub-path.
		 */
		public String getCommand(){
			
			// A null port falls back to DEFAULT_HOME_MONITOR_PORT, which is stored back into the
			// shared field; an empty port drops the ":port" part, e.g. HOME_MONITOR with port "80"
			// ends in ":80/xml".
			if(ConnectInfo.SERVER_HOME_MONITOR_PORT == null){
				ConnectInfo.SERVER_HOME_MONITOR_PORT = ConnectInfo.DEFAULT_HOME_MONITOR_PORT;
			}
			
			return StringUtil.isEmpty(ConnectInfo.SERVER_HOME_MONITOR_PORT) ? (ConnectInfo.REQUEST_PROTOCOL + ConnectInfo.SERVER_PATH + command) :
				(ConnectInfo.REQUEST_PROTOCOL + ConnectInfo.SERVER_PATH + ":" + ConnectInfo.SERVER_HOME_MONITOR_PORT + command);
		}
	}
	
	public interface HomeMonitorAction {
		/**
		 * Values for the action keys; all follow a dotted module.method form except
		 * ACTION_USBSTREAM, which is the bare word stream.
		 */
		public static final String ACTION_USBLIST 				= "homeMon.getUsbList";
		public static final String ACTION_LOGIN 				= "login.doLogin";
		public static final String ACTION_REC_FILELIST 		= "homeMon.getRecFileList";
		public static final String ACTION_REC_FILE_DOWNLOAD 	= "download.home_monitoring";
		public static final String ACTION_USBSTREAM_START 	= "homeMon.setUsbStreamStart";
		public static final String ACTION_USBSTREAM_STOP 		= "homeMon.setUsbStreamStop";
		public static final String ACTION_USBSTREAM 			= "stream";
		public static final String ACTION_USB_REC_START 		= "homeMon.setUsbRecStart";
		public static final String ACTION_USB_REC_STATUS 		= "homeMon.getUsbRecStatus";
		public static final String ACTION_USB_REC_STOP 		= "homeMon.setUsbRecStop";
		public static final String ACTION_CHECK_SESSION 		= "main.checkSession";
		public static final String ACTION_MENU 					= "main.getMenu";
	}
	
	public interface HomeMonitorResDataTag {
		/**
		 * CURRENT_PAGE uses the same text, "page", as HomeMonitorParams.PARAM_PAGENUM.
		 */
		public static final String USB_CAMLIST 		= "usbCamList";
		public static final String REDIRECT 			= "redirect";
		public static final String REC_FILE_LIST 		= "recFileList";
		public static final String TOTAL_COUNT 		= "totalCount";
		public static final String ERROR_MSG 			= "errorMsg";
		public static final String CURRENT_PAGE 		= "page";
	}
	
	public interface HomeMonitorResRecFileTag {
		/**
		 * Four of these names equal MjpegRecData field names: fileName, thumbnailName,
		 * recordingPath and recordingDate.
		 */
		public static final String NUMBER 				= "number";
		public static final String FILE_NAME 			= "fileName";
		public static final String THUMBNAIL_NAME 		= "thumbnailName";
		public static final String RECORDING_PATH 		= "recordingPath";
		public static final String RECORDING_DATE 		= "recordingDate";
	}
	
	public interface HomeMonitorResUsbCamTag {
		/**
		 * These match CamInfoData's field names, except that USB_CAM_BRAND is "usbCamBrand" while
		 * the field is spelled usbCambrand.
		 */
		public static final String USB_CAM_BRAND 		= "usbCamBrand";
		public static final String USB_CAMNAME 		= "usbCamName";
		public static final String RECORDING_PATH 		= "recordingPath";
		public static final String USB_VIDEO_NUM 		= "usbVideoNum";
		public static final String PORT_NUM 			= "portNum";
	}
	
	public interface HomeMonitorResResultTag {
		/**
		 * ERROR_CODE shares the text "errorCode" with ResponsResultTag.ERROR_CODE.
		 */
		public static final String MAIN_TAG 			= "output";
		public static final String ERROR_CODE 			= "errorCode";
		public static final String DATA 				= "data";
		public static final String RESULT 				= "result";
	}
	
	/**
	 * Home Monitor 명령을 보낼 때 사용하는 Subcommand Param
	 */
	public interface HomeMonitorParams {
		/**
		 * PARAM_USER and PARAM_PASSWORD are userId and userPassword, unlike BrowseParams' User and
		 * Password, so the two parameter sets are not interchangeable.
		 */
		public static final String PARAM_ITEMSPERPAGE 	= "itemsPerPage";
		public static final String PARAM_PAGENUM 		= "page";
		public static final String PARAM_PASSWORD 		= "userPassword";
		public static final String PARAM_USER 			= "userId";
		public static final String PARAM_IPCAM_ADDRESS= "ipCamAddress";
		public static final String PARAM_IPCAM_PORT 	= "ipCamPort";
		public static final String PARAM_ENDPERIOD 	= "periodStop";
		public static final String PARAM_STARTPERIOD 	= "periodStart";
		public static final String PARAM_SEARCHTYPE 	= "searchType";
		public static final String PARAM_SEARCHMODEL 	= "searchModel";
		public static final String PARAM_ACTION 		= "action";
		public static final String PARAM_ACTION_USER 	= "user_action";
		public static final String PARAM_USB_VIDEONUM = "usbVideoNum";
		public static final String REQ_FILE_PATH 		= "path";
	}

	public interface HomeMonitorErrorCode {
		/**
		 * A string, so compare it with equals against the reply's code text rather than as a
		 * number.
		 */
		public static final String SESSION_EXPIRE = "1000";
	}
	
	public interface LG_NAS_UserMenuTag {
		public static final String MENU_LIST = "menu_list";
	}
	
	/**
	 * =================================================================================
	 * Home Monitoring End
	 * =================================================================================
	 */
	
	/**
	 * Res data 파싱 결과(<response></response>) key
	 */
	public enum ResponsResultTag{
		/**
		 * The first six constants share their names with RequestCommand constants (SEARCH has no
		 * counterpart here); the rest carry paging counts and error details.
		 */
		BROWSE                      ("Result"),
		SYSTEM_UPDATE_ID        	("Id"),
		SORT_CAPS                  ("SortCaps"),
		SEARCH_CAPS                ("SearchCaps"),
		SESSION_ID                 ("SessionID"),
		PASSWORD_METHOD            ("PasswordMethod"),
		NUMBER_RETURNED 		   ("NumberReturned"),
		TOTAL_MATCHES   		   ("TotalMatches"),
		ERROR_CODE      		   ("errorCode"),
		ERROR_DESCRIPTION          ("errorDescription");

		private String tag;

		private ResponsResultTag(String tag){
			this.tag = tag;
		}

		public String getTag(){
			return tag;
		}
	}

	
	/**
	 * XMl 결과의 child Tag key
	 */
	public enum ItemContentsTag {
		/**
		 * Constant names equal their tag text, so name() and getTag() return the same string for
		 * both.
		 */
		item("item"),
		container("container");
		
		private String itemTag;

		private ItemContentsTag(String itemTag) {
			this.itemTag = itemTag;
		}
		
		public String getTag(){
			return itemTag;
		}
	}
	

	/**
	 * result xml 파일 파싱의 key 속성
	 */
	public enum MainAttribute {
		/**
		 * Read by name(), which is the exact attribute spelling, e.g. childCount; refID,
		 * childCount and searchable match BrowserData fields of the same name.
		 */
		id, 
		refID, 
		restricted, 
		parentID, 
		childCount,
		searchable;
	}

	
	/**
	 * result xml 파일 파싱의 item Tag key 속성
	 */
	public enum ItemInfo {
		/**
		 * Child element names of an item; all carry a dc: or upnp: prefix except RESOURCE, which
		 * is the plain res element whose attributes ResourceAttribute lists.
		 */
		TITLE 							("dc:title"), 
		DATE                  		("dc:date"),
		EXTENSION             		("dc:extension"),
		CREATOR               		("dc:creator"),
		ICON                		("upnp:icon"),
		RESOURCE              		("res"),
		UPNP_CLASS            		("upnp:class"),
		UPNP_ALBUM                	("upnp:album"),
		UPNP_ARTIST               	("upnp:artist"),
		UPNP_GENRE                	("upnp:genre"),
		UPNP_ORIGINAL_TRACK_NUMBER	("upnp:originalTrackNumber"),
		UPNP_SEARCH_CLASS 			("upnp:searchClass");
		
		private String item;

		private ItemInfo(String item) {
			this.item = item;
		}
		
		public String getItem(){
			return item;
		}
	}
	
	
	/**
	 * result xml 파일 파싱의 res(resource) tag 속성키
	 */
	public static enum ResourceAttribute {
		/**
		 * Spelled by name(); the first eleven match ResourceData fields, while includeDerived and
		 * name match SearchClass fields.
		 */
		size, 
		duration, 
		bitrate, 
		sampleFrequency, 
		bitsPerSample, 
		nrAudioChannels, 
		resolution, 
		colorDepth, 
		protocolInfo, 
		protection, 
		importUri,
		includeDerived,
		name;
	}

	
	public static enum AttrProtocolInfo {
		/**
		 * Each constant overrides getType with a full protocolInfo value; the four image types
		 * differ only in the text after PN=.
		 */
		SMI {
			public String getType()
			{
				return "http-get:*:text/smi";
			}
		}, 
		THUMBNAIL {
			public String getType(){
				return "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN";
			}
		}, 
		SMALL_IMAGE {
			public String getType(){
				return "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM";
			}
		}, 
		LRG_ICON {
			public String getType(){
				return "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG_ICO";
			}
		}, 
		LRG_IMAGE {
			public String getType(){
				return "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG";
			}
		};
		/**
		 * Fallback for a constant without its own getType; all five constants override it, so null
		 * is never returned for them.
		 */
		public String getType() {
			return null;
		}
	}

	
	public enum PasswordMethodEnum {
		/**
		 * getResult gives the method's text, e.g. TEXT gives "PlainText" rather than "TEXT", so
		 * match on getResult, not on name().
		 */
		TEXT("PlainText"), 
		MD5("MD5"),
		SHA256("SHA256");
		
		private String result;
		
		private PasswordMethodEnum(String result) {
			this.result = result;
		}
		
		public String getResult() {
			return result;
		}
	}
}
