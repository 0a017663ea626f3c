/*
 * Performs the HTTP exchanges with the server and the home monitoring service and hands the XML
 * bodies to XMLParserManager. Bodies are read through getHttpResponseString, and the entity is
 * consumed and the client released in finally blocks; any XML parsing happens after that, on the
 * string. A session login is two requests on one AndroidHttpClient: getSessionId first fetches the
 * password method, then sends the user with the password processed by StringUtil.crypto. Home
 * monitoring login returns a cookie store that the caller passes to getHomeMonitorUseMenuCheck,
 * which updates the shared isRecorderable flag.
 */
package com.torvato.lib.xml;

import android.content.Context;

import com.torvato.lib.R;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.MDBuild;
import com.torvato.lib.core.net.AndroidHttpClient;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConnectManager {
	/**
	 * Only getHomeMonitorUseMenuCheck changes this flag. It becomes false when the auth tag is
	 * missing but the view tag is present. It becomes true when neither is present or the
	 * requested tag is found.
	 */
	public static boolean isRecorderable = true;
	
	/**
	 * The user agent is built as a prefix to whatever agent the params already hold, for example
	 * "AppName/Version; <existing agent>". Calling this twice on the same params therefore stacks
	 * the prefix.
	 */
	public static void setParameter(final Context mContext, final HttpParams httpParams) {
		httpParams.setParameter("Os", MDBuild.OS_NAME);
		httpParams.setParameter("OSVersion", MDBuild.OS_VERSION);
		httpParams.setParameter("Version", MDBuild.VERSION.APP_VERSION);
		httpParams.setParameter("DeviceModel", MDBuild.DEVICE_MODEL);
		httpParams.setParameter("http.useragent",
				mContext.getString(R.string.config_httpAppName) 
				+ "/" 
				+ mContext.getString(R.string.config_currentVersion) 
				+ "; " 
				+ httpParams.getParameter("http.useragent") 
				);
		// Turns off the Expect: 100-continue handshake so requests go out without waiting for the
		// server.
		httpParams.setParameter("http.protocol.expect-continue", false);
		// Both the connect and the socket read timeout are 20000 ms, that is 20 seconds.
		httpParams.setParameter("http.connection.timeout", 20000); 
		 
		httpParams.setParameter("http.socket.timeout", 20000);
	}
	
	/**
	 * Reads the whole entity as a string, turns it into bytes with RESPONSE_ENCODING and decodes
	 * those bytes with CLIENT_ENCODING. Each failure is rethrown as a new exception of the caught
	 * type, without the original message or cause.
	 */
	public static String getHttpResponseString(HttpEntity resEntityGet)
		throws ParseException, UnsupportedEncodingException, IOException, Exception {

		String result = null;
		try {

			result = EntityUtils.toString(resEntityGet);
			result = EncodingUtils.getString(
					result.getBytes(ConnectInfo.RESPONSE_ENCODING),
					ConnectInfo.CLIENT_ENCODING);
			return result;
		} catch (ParseException parserE) {
			throw new ParseException();
		} catch (UnsupportedEncodingException UnsupportedEncodingException) {
			throw new UnsupportedEncodingException();
		} catch (IOException ioE) {
			throw new IOException();
		} catch (Exception e) {
			throw new Exception();
		}
	}

	/**
	 * Sends one request to the full URL subComand on a fresh client, POST or GET by
	 * BrowserTask.isHttpPost, and returns the decoded body. Any exception is logged and swallowed,
	 * so null means the request or decoding failed.
	 */
	public String  getResponse2Str(Context mContext, String subComand) {

		HttpClient httpclient = null;
		String result = null;
		HttpEntity resEntityGet = null;
		HttpResponse responseGet;
		try {
			
			httpclient = new DefaultHttpClient();
			setParameter(mContext, httpclient.getParams());
			
			HttpUriRequest method;
			if (BrowserTask.isHttpPost) {
				method = new HttpPost(subComand);
			} else {
				method = new HttpGet(subComand);
			}
			responseGet = httpclient.execute(method);
			resEntityGet = responseGet.getEntity();
			
			result = getHttpResponseString(resEntityGet);
				
		} catch (Exception e) {
			
			// Every failure is logged with this text, whether it was a timeout or not.
			Logger.d("parser timeout");
			e.printStackTrace(); 
		} finally {
			// Consuming the entity first releases the connection before the client is shut down.
			if (resEntityGet != null) {
				try {
					resEntityGet.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}

		return result;
	}
	
	/**
	 * Joins REQUEST_PROTOCOL, path and subCommand, inserting ":" and SERVER_PORT after path only
	 * when the port is not empty. For path "host", port "8080" and subCommand "/a", the result is
	 * REQUEST_PROTOCOL followed by "host:8080/a".
	 */
	public static String getUrl(String path, String subCommand) {
		return (StringUtil.isEmpty(ConnectInfo.SERVER_PORT)) ? 
			new StringBuilder(String.valueOf(ConnectInfo.REQUEST_PROTOCOL)).
				append(path).
					append(subCommand).toString() : 
			new StringBuilder(String.valueOf(ConnectInfo.REQUEST_PROTOCOL)).
				append(path).
					append(":").
						append(ConnectInfo.SERVER_PORT).
							append(subCommand).toString();
	}
	
	// PASSWORD_METHOD command
	public static ParserCommonResult getPasswordMethod(AndroidHttpClient client) throws ParserException {

		// Runs on the caller's client, which getSessionId reuses for the next request; the client
		// is left open here.
		HttpEntity resEntityPost = null;
		HttpUriRequest method = null;
		String result;
		try {
			
			HttpResponse responsePost;
			
			String str = XMLProtocol.RequestCommand.PASSWORD_METHOD.getCommand() ;
			
			if (BrowserTask.isHttpPost) {
				method = new HttpPost(str);
			} else {
				method = new HttpGet(str);
			}


			Logger.d("getPasswordMethod:" + method.getRequestLine().toString());
			
			responsePost = client.execute(method);
			
			resEntityPost = responsePost.getEntity();
			result = getHttpResponseString(resEntityPost);
			
		} catch (ClientProtocolException cpe) {
			// On any failure the request is aborted and the error rethrown as ParserException,
			// labelled by catch branch.
			method.abort();
			throw new ParserException("ClientProtocolException:" + cpe.getMessage());
			
		} catch (IOException ioe) {
			method.abort();
			throw new ParserException("IOException:" + ioe.getMessage());
		} catch (Exception e) {
			method.abort();
			throw new ParserException("Exception:" + e.getMessage());
		} finally {
			if (resEntityPost != null) {
				try {
					resEntityPost.consumeContent();
				} catch (IOException ioE) {
					ioE.printStackTrace();
				}
			}
		}
		
		// XMLParserManager.parserCommon reads the reply under the PASSWORD_METHOD result tag.
		try {
			XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
			xmlParser.setInput(new StringReader(result));
			return XMLParserManager.parserCommon(
				xmlParser, XMLProtocol.ResponsResultTag.PASSWORD_METHOD.getTag());
		} catch (XmlPullParserException xppE) {
			throw new ParserException("XmlPullParserException:" + xppE.getMessage());
		}
	}

	// SESSION_ID command
	public static ParserCommonResult getSessionId(final Context mContext, final String userId, final String password) throws ParserException {
		
		ParserCommonResult preParserResult = null;
		ParserCommonResult parserCommonResult = null;

		HttpUriRequest method = null;
		HttpResponse response = null;
		HttpEntity resEntityPost = null;
		String result = null;
		
		// One client serves both requests. It is closed on every exit: at each early return or
		// throw below, and in the finally block of the second request.
		AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android");
		setParameter(mContext, httpclient.getParams());

		try {
			preParserResult = getPasswordMethod(httpclient);
		} catch (ParserException pe) {
			httpclient.close();
			throw pe;
		}
		
		if (preParserResult == null) {
			httpclient.close();
			throw new ParserException("[Error] request Session id");
		}
		
		// A server-reported error is returned as it is, and no login request is sent.
		if (preParserResult.isError()) {
			httpclient.close();
			return preParserResult;
		}
		
		String encodePassword;
		try {
			// successMsg1 from the password-method reply is combined with the password by
			// StringUtil.crypto, and the output is what the server receives.
			encodePassword = StringUtil.crypto(preParserResult.successMsg1, password);
		} catch (Exception e) {
			httpclient.close();
			throw new ParserException("[Error] Crypto:" + e.getMessage());
		}
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new 
			BasicNameValuePair("User", userId));
		params.add(new 
			BasicNameValuePair("Password", encodePassword));
		
		// Parameters are URL-encoded into the query string for POST as well as GET, so a POST here
		// carries no body.
		String paramString = URLEncodedUtils.format(params, ConnectInfo.REQUEST_ENCODING);
		try {
			
			String path = XMLProtocol.RequestCommand.SESSION_ID.getCommand();
			String str = path + "?" + paramString;
			
			if (BrowserTask.isHttpPost) {
				method = new HttpPost(str);
			} else {
				method = new HttpGet(str);
			}

			// The query carries the credentials, so only the method and path are logged
			Logger.d("SESSION_ID:" + method.getMethod() + " " + path);
			
			response = httpclient.execute(method);
			
			resEntityPost = response.getEntity();
			result = getHttpResponseString(resEntityPost);

		} catch (ClientProtocolException cpe) {
			method.abort();
			throw new ParserException("ClientProtocolException:" + cpe.getMessage());
			
		} catch (IOException ioe) {
			method.abort();
			throw new ParserException("IOException:" + ioe.getMessage());
		} catch (Exception e) {
			method.abort();
			throw new ParserException("Exception:" + e.getMessage());
		} finally {
			if (resEntityPost != null) {
				try {
					resEntityPost.consumeContent();
				} catch (IOException ioE) {
					ioE.printStackTrace();
				}
			}
			
			if (httpclient != null) {
				httpclient.close();
			}
		}
		try {
				XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
				xpp.setInput(new StringReader(result));
				
				parserCommonResult = XMLParserManager.parserCommon(xpp, XMLProtocol.ResponsResultTag.SESSION_ID.getTag());
				
				// The processed password goes back to the caller in successMsg2, replacing
				// whatever the parser put there.
				parserCommonResult.successMsg2 = encodePassword;
				
				return parserCommonResult;
				
		} catch (XmlPullParserException xppE) {
			throw new ParserException("XmlPullParserException" + xppE.getMessage());
		}
	}
	
	/*
	 * Logs in to home monitoring and returns the session cookies,
	 * or null when the login fails or no cookie was received.
	 */
	public static CookieStore getHomeMonitoringLogin(final String userId, final String password) throws ParserException {

		HttpGet get = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		CookieStore cookieStore = new BasicCookieStore();
		List<Cookie> cookies = null;
		HttpEntity resEntityPost = null;
		String result = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new
			BasicNameValuePair("action", "login.doLogin"));
		params.add(new
			BasicNameValuePair("userId", userId));
		params.add(new
			BasicNameValuePair("userPassword", password));

		String paramString = URLEncodedUtils.format(params, ConnectInfo.REQUEST_ENCODING);
	
		try {
			
			String path = XMLProtocol.RequestHomeMonitorCommand.HOME_MONITOR.getCommand();
			String getUri = path + "?" + paramString;
			
			get = new HttpGet(getUri);
			// The query carries the credentials, so only the method and path are logged
			Logger.d("getHomeMonitoringLogin:" + get.getMethod() + " " + path);
			
			HttpResponse response = httpclient.execute(get);
			resEntityPost = response.getEntity();
			int responseHttpCode = response.getStatusLine().getStatusCode();
			
			// A status other than 200 returns null without reading the body; the finally block
			// still consumes the entity and shuts the client down.
			if (responseHttpCode != 200) {
				Logger.w(new StringBuilder("Error ").append(responseHttpCode).append(" while retrieving cookie from ").append (path).toString());
				return null;
			}
			
			result = getHttpResponseString(resEntityPost);
			
			Logger.d(new StringBuilder("result:").append(result).toString());
			
			// Cookies are read from the client's store now, because the finally block shuts the
			// client down.
			cookies = httpclient.getCookieStore().getCookies();
		} catch (ClientProtocolException cpe) {
			// These two failures are only printed: result stays empty and cookies stay null, so
			// the method ends by returning null.
			get.abort();
			cpe.printStackTrace();
		} catch (IOException ioe) {
			get.abort();
			ioe.printStackTrace();
		} catch (Exception e) {
			// Any other failure is rethrown as ParserException.
			get.abort();
			throw new ParserException("Exception:" + e.getMessage());
		} finally {
			if (resEntityPost != null) {
				try {
					resEntityPost.consumeContent();
				} catch (IOException ioE) {
					ioE.printStackTrace();
				}
			}
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		
		// With an empty or blank body the parse is skipped and this default result is used.
		ParserHomeMonitorComResult parserResult = new ParserHomeMonitorComResult();
		if (!StringUtil.isTrimEmpty(result)) {
			try {
				XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
				
				xpp.setInput(new StringReader(result));
				
				parserResult = XMLParserManager.parserHomeMonitorCommon(xpp, "result");
				
			} catch (XmlPullParserException e) {
				
				throw new ParserException("XmlPullParserException" + e.getMessage());
			}
		}
		// A null parse result counts as a failed login.
		if(parserResult != null){
			if (parserResult.isError()) {
				
				return null;
				
			} else {
				
				// Even a successful reply yields null when no cookie was received.
				if (cookies != null && !cookies.isEmpty()) {
				    for (int i = 0; i < cookies.size(); i++) {
						
					    // Copies the received cookies into a separate store that outlives the
					    // shut-down client.
					    cookieStore.addCookie(cookies.get(i));
					}
			    } else {
			    	return null;
			    }
				
			}
			
		}else {
			return null;
		}
		
		return cookieStore;
	}
	
	/**
	 * Requests the menu list with the caller's login cookies and reports whether useTag is in it.
	 * When useTag equals the auth tag and is missing, the view tag is checked instead. If the view
	 * tag is present, isRecorderable becomes false and true is returned. If it is absent,
	 * isRecorderable becomes true and false is returned.
	 */
	public static boolean getHomeMonitorUseMenuCheck(final Context mContext, final CookieStore getCookie, final String useTag) throws ParserException {

		HttpUriRequest get = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpEntity resEntityPost = null;
		String result = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new
				BasicNameValuePair("action", "main.getMenu"));
		String paramString = URLEncodedUtils.format(params, ConnectInfo.REQUEST_ENCODING);
		setParameter(mContext, httpclient.getParams());
		
		try {

			String str = XMLProtocol.RequestHomeMonitorCommand.HOME_MONITOR.getCommand() + "?" + paramString;

			// Uses its own POST/GET switch, HomeMonitoringTask.isHomeMonitoringHttpPost, not the
			// one in BrowserTask.
			if (HomeMonitoringTask.isHomeMonitoringHttpPost) {
				get = new HttpPost(str);
			} else {
				get = new HttpGet(str);
			}

			Logger.d("getHomeMonitorUseMenuCheck:" + get.getRequestLine().toString());
			
			// Send the login cookies passed in by the caller
			httpclient.setCookieStore(getCookie);
			
			HttpResponse response = httpclient.execute(get);
			resEntityPost = response.getEntity();
			result = getHttpResponseString(resEntityPost);
			
		} catch (ClientProtocolException cpe) {
			get.abort();
			throw new ParserException("ClientProtocolException:" + cpe.getMessage());
			
		} catch (IOException ioe) {
			get.abort();
			throw new ParserException("IOException:" + ioe.getMessage());
		} catch (Exception e) {
			get.abort();
			throw new ParserException("Exception:" + e.getMessage());
		} finally {
			if (resEntityPost != null) {
				try {
					resEntityPost.consumeContent();
				} catch (IOException ioE) {
					ioE.printStackTrace();
				}
			}
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		
		ParserHomeMonitorComResult parserResult = new ParserHomeMonitorComResult();
		if (!StringUtil.isTrimEmpty(result)) {
			try {
				XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
				
				xpp.setInput(new StringReader(result));
				
				parserResult = XMLParserManager.parserHomeMonitorMenu(xpp, "menu_list", useTag);
				if(parserResult != null && parserResult.checkValue == false &&
						StringUtil.equalData(useTag, mContext.getString(R.string.config_HomeMonitorAuthTag))){
					// A pull parser only reads forward, so the second pass needs a fresh parser
					// over the same string.
					xpp = XmlPullParserFactory.newInstance().newPullParser();
					xpp.setInput(new StringReader(result));
					parserResult = XMLParserManager.parserHomeMonitorMenu(xpp, "menu_list", mContext.getString(R.string.config_HomeMonitorViewTag));
					if(parserResult != null){
						if(parserResult.checkValue){
							isRecorderable = false;
							return true;
						}else{
							isRecorderable = true;
							return false;
						}
					}
				}
			} catch (XmlPullParserException e) {
				
				throw new ParserException("XmlPullParserException" + e.getMessage());
			}
		}
		
		// Reached when the first pass found useTag, when the fallback did not apply, or when the
		// fallback parse returned null. In that last case parserResult is null and false is
		// returned. When false is returned here, isRecorderable keeps its previous value.
		if(parserResult != null && parserResult.checkValue){
				// Full rights: recording is allowed again after an earlier view-only login.
				isRecorderable = true;
				return true;
		}else{
				return false;
		}
	}
	
	
}
