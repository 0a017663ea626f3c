/*
 * Sends home-monitor USB stream and recording commands to the server and reduces each reply to a
 * success flag. Every call builds an action plus usbVideoNum query, appends it to the HOME_MONITOR
 * command path, and executes it on a fresh DefaultHttpClient bound to the caller's CookieStore.
 * The request is POST or GET depending on HomeMonitoringTask.isHomeMonitoringHttpPost. The reply
 * body is converted by getHttpResponseString and parsed as a "result" document through
 * XMLParserManager. The result is true only when a non-empty reply parses to a result without
 * error. The start/stop calls repeat the request once when the error carries session code "1000".
 */
package com.torvato.ui.homemonitor;

import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.xml.HomeMonitoringTask;
import com.torvato.lib.xml.ParserException;
import com.torvato.lib.xml.ParserHomeMonitorComResult;
import com.torvato.lib.xml.XMLParserManager;
import com.torvato.lib.xml.XMLProtocol;
import com.torvato.lib.xml.vo.CamInfoData;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HomeMonitorNet {

	/**
	 * Public entry point; it always starts with isExternalLogin false so the single retry on
	 * session code "1000" is still available.
	 */
	public static boolean setUsbStream( boolean isStart, CookieStore cookieStore , CamInfoData camInfoData ) throws ParserException{
		
		return _setUsbStream( false, isStart, cookieStore, camInfoData );
	}
	
	@SuppressWarnings({ "deprecation", "finally" })
	private static boolean _setUsbStream( boolean isExternalLogin, boolean isStart, CookieStore cookieStore , CamInfoData camInfo ) throws ParserException{
		
	    DefaultHttpClient httpclient = new DefaultHttpClient();
	    HttpEntity resEntity = null;
	     
		try{	
			
			List<NameValuePair> file_qparams = new ArrayList<NameValuePair>();
			
			


			// isStart picks the action: true sends homeMon.setUsbStreamStart, false sends
			// homeMon.setUsbStreamStop.
			if( isStart == true){
				file_qparams.add(new BasicNameValuePair("action", "homeMon.setUsbStreamStart"));
			}else{
				file_qparams.add(new BasicNameValuePair("action", "homeMon.setUsbStreamStop"));
			}
			file_qparams.add(new BasicNameValuePair("usbVideoNum", camInfo.usbVideoNum));
			
			
			// The parameters go into the URI query string even when getMethodType builds a POST,
			// so they never travel in a request body.
			String query = URLEncodedUtils.format(file_qparams, ConnectInfo.REQUEST_ENCODING);
			HttpUriRequest httpRequest = getMethodType(XMLProtocol.RequestHomeMonitorCommand.HOME_MONITOR.getCommand() + "?" + query);		 
		 

			Logger.d("setUsbStream:" + httpRequest.getRequestLine().toString());		  
			 
			 // The shared cookie store supplies the session for the request, and DefaultHttpClient
			 // stores any cookies from the reply in that same store.
			 httpclient.setCookieStore(cookieStore);
			 HttpResponse execute = httpclient.execute(httpRequest);

			    
			 resEntity = execute.getEntity();
			 // The body must be read before the connection manager is shut down just below; the
			 // finally block repeats the consume and shutdown for paths that exit early.
			 String result = HomeMonitorNet.getHttpResponseString(execute.getEntity());

			 Logger.d("result:" + result);
			 resEntity.consumeContent();
			 httpclient.getConnectionManager().shutdown();
			 ParserHomeMonitorComResult parseR = new ParserHomeMonitorComResult();

			 // An empty body, as judged by StringUtil.isTrimEmpty, is a failure and is never
			 // parsed.
			 if( StringUtil.isTrimEmpty( result ) ){
				 return false;
			 }else{
				 
				 try	{
					 XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					 XmlPullParser xpp = factory.newPullParser();
					 xpp.setInput( new StringReader( result ) );
					 parseR  = XMLParserManager.parserHomeMonitorCommon(xpp, "result");
					 
				}catch (XmlPullParserException xe){
					// Parser failures are rethrown as ParserException, keeping only the original
					// message text.
					throw new ParserException("XmlPullParserException" + xe.getMessage());
				} 
			 
			 
				 // A null parse result means no usable reply and is reported as failure.
				 if( parseR == null ){
					 
					 return false;
				 }else{
					 if( parseR.isError() ){
						 // on result code 1000, retry once with isExternalLogin set
						 if( !isExternalLogin ){
							if(  parseR.mSessionCode != null && StringUtil.equalData( parseR.mSessionCode, "1000" ) ){
								
								return HomeMonitorNet._setUsbStream( true, isStart, cookieStore, camInfo);
							}
						 }

						 
						return false;
					 }else{
						 return true;
					 }
				 }
			 }	 
				
		}catch(IOException e){
			Logger.d(e.getMessage());
			return false;
		}catch(Exception e){
			Logger.d(e.getMessage());
			return false;
		}finally{
			if( resEntity != null){
				try {
					resEntity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if( httpclient != null){
				httpclient.getConnectionManager().shutdown();
			}
		}
		
		
	}
	/**
	 * Public entry point for USB recording start/stop, starting without the retry flag exactly as
	 * setUsbStream does.
	 */
	public static boolean setUsbRec( boolean isStart, CookieStore cookieStore , CamInfoData camInfoData ) throws ParserException{
		
		return HomeMonitorNet._setUsbRec( false, isStart, cookieStore, camInfoData );
	}
	@SuppressWarnings({ "deprecation", "finally" })
	private static boolean _setUsbRec( boolean isExternalLogin, boolean isStart, CookieStore cookieStore , CamInfoData camInfo ) throws ParserException{
		
	    DefaultHttpClient httpclient = new DefaultHttpClient();
	    HttpEntity resEntity = null;
	     
		try{	
			
			List<NameValuePair> file_qparams = new ArrayList<NameValuePair>();
			
			


			if( isStart == true){
				file_qparams.add(new BasicNameValuePair("action", "homeMon.setUsbRecStart"));
			}else{
				file_qparams.add(new BasicNameValuePair("action", "homeMon.setUsbRecStop"));
			}
			file_qparams.add(new BasicNameValuePair("usbVideoNum", camInfo.usbVideoNum));
			
			
			String query = URLEncodedUtils.format(file_qparams, ConnectInfo.REQUEST_ENCODING);
			HttpUriRequest httpRequest = getMethodType(XMLProtocol.RequestHomeMonitorCommand.HOME_MONITOR.getCommand() + "?" + query);		 
		 

			Logger.d("setUsbRec:" + httpRequest.getRequestLine().toString());		  
			 
			 httpclient.setCookieStore(cookieStore);
			 HttpResponse execute = httpclient.execute(httpRequest);

			    
			 resEntity = execute.getEntity();
			 String result = HomeMonitorNet.getHttpResponseString(execute.getEntity());

			 Logger.d("result:" + result);
			 resEntity.consumeContent();
			 httpclient.getConnectionManager().shutdown();
			 ParserHomeMonitorComResult parseR = new ParserHomeMonitorComResult();

			 if( StringUtil.isTrimEmpty( result ) ){
				 return false;
			 }else{
				 
				 try	{
					 XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					 XmlPullParser xpp = factory.newPullParser();
					 xpp.setInput( new StringReader( result ) );
					 parseR  = XMLParserManager.parserHomeMonitorCommon(xpp, "result");
					 
				}catch (XmlPullParserException xe){
					throw new ParserException("XmlPullParserException" + xe.getMessage());
				} 
			 
			 
				 if( parseR == null ){
					 
					 return false;
				 }else{
					 if( parseR.isError() ){
						 // on result code 1000, retry once with isExternalLogin set
						 if( !isExternalLogin ){
							if(  parseR.mSessionCode != null && StringUtil.equalData( parseR.mSessionCode, "1000" ) ){
								
								return HomeMonitorNet._setUsbRec( true, isStart, cookieStore, camInfo);
							}
						 }

						 
						return false;
					 }else{
						 return true;
					 }
				 }
			 }	 
				
		}catch(IOException e){
			Logger.d(e.getMessage());
			return false;
		}catch(Exception e){
			Logger.d(e.getMessage());
			return false;
		}finally{
			if( resEntity != null){
				try {
					resEntity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if( httpclient != null){
				httpclient.getConnectionManager().shutdown();
			}
		}
		
		
	}
	
	@SuppressWarnings({ "deprecation", "finally" })
	public static boolean setUsbRecStatus(CookieStore cookieStore , CamInfoData camInfo ) throws ParserException{
		
	    DefaultHttpClient httpclient = new DefaultHttpClient();
	    HttpEntity resEntity = null;
	     
		try{	
			
			List<NameValuePair> file_qparams = new ArrayList<NameValuePair>();
			file_qparams.add(new BasicNameValuePair("action", "homeMon.getUsbRecStatus"));
			file_qparams.add(new BasicNameValuePair("usbVideoNum", camInfo.usbVideoNum));
			
			String query = URLEncodedUtils.format(file_qparams, ConnectInfo.REQUEST_ENCODING);
			HttpUriRequest httpRequest = getMethodType(XMLProtocol.RequestHomeMonitorCommand.HOME_MONITOR.getCommand() + "?" + query);		 
		 

			Logger.d("setUsbRecStatus:" + httpRequest.getRequestLine().toString());		  
			 
			 httpclient.setCookieStore(cookieStore);
			 HttpResponse execute = httpclient.execute(httpRequest);

			    
			 resEntity = execute.getEntity();
			 String result = HomeMonitorNet.getHttpResponseString(execute.getEntity());

			 Logger.d("result:" + result);
			 resEntity.consumeContent();
			 httpclient.getConnectionManager().shutdown();
			 ParserHomeMonitorComResult parseR = new ParserHomeMonitorComResult();

			 if( StringUtil.isTrimEmpty( result ) ){
				 return false;
			 }else{
				 
				 try	{
					 XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					 XmlPullParser xpp = factory.newPullParser();
					 xpp.setInput( new StringReader( result ) );
					 parseR  = XMLParserManager.parserHomeMonitorCommon(xpp, "result");
					 
				}catch (XmlPullParserException xe){
					throw new ParserException("XmlPullParserException" + xe.getMessage());
				} 
			 
			 
				 if( parseR == null ){
					 
					 return false;
				 }else{
					 // Unlike the start/stop calls, every error result here, including session
					 // code "1000", returns false at once.
					 if( parseR.isError() ){


						 
						return false;
					 }else{
						 return true;
					 }
				 }
			 }	 
				
		}catch(IOException e){
			Logger.d(e.getMessage());
			return false;
		}catch(Exception e){
			Logger.d(e.getMessage());
			return false;
		}finally{
			if( resEntity != null){
				try {
					resEntity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if( httpclient != null){
				httpclient.getConnectionManager().shutdown();
			}
		}
		
		
	}
	
	
	
	/**
	 * Reads the entity as text, turns it back into bytes using RESPONSE_ENCODING, and decodes
	 * those bytes as CLIENT_ENCODING. Each failure is rethrown as a new exception of the same kind
	 * with no message or cause, so the original detail is lost.
	 */
	public static String getHttpResponseString(HttpEntity resEntityGet)
    throws ParseException, UnsupportedEncodingException, IOException,
            Exception {
		 String result;
		 
			try {
			result = EntityUtils.toString(resEntityGet);
			result = EncodingUtils.getString(
			 result.getBytes(ConnectInfo.RESPONSE_ENCODING), ConnectInfo.CLIENT_ENCODING);
			
			} catch (ParseException e) {
			// The replacement exception carries nothing from e, so callers that log getMessage get
			// null.
			throw new ParseException();
			} catch (UnsupportedEncodingException e) {
			throw new UnsupportedEncodingException();
			} catch (IOException e) {
			throw new IOException();
			} catch (Exception e) {
			throw new Exception();
			}

			return result;
	}
	
	/**
	 * Chooses the request type from a static flag on HomeMonitoringTask, so changing that flag
	 * switches every later call between POST and GET.
	 */
	protected static HttpUriRequest getMethodType(String uri) {
        if(HomeMonitoringTask.isHomeMonitoringHttpPost){
            return new HttpPost(uri);
        }else{
            return new HttpGet(uri);
        }
    }
}
