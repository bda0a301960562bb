/*
 * Sends a POST to a URL and hands the status, headers and parsed reply to a listener, logging each
 * step both to Logcat and to WebLog. post first checks that a network is available and the host is
 * reachable. It then sends either a caller-supplied HttpEntity or the object serialized as JSON,
 * and reads the whole reply body as text whatever its content type. sendResponse chooses the
 * status code and data to report. publishResult calls the listener directly on
 * SynchronizationThread and posts it to the UI thread from any other thread. Headers from
 * addHeader must be added before run.
 */
package crystal.webservice;

import android.content.Context;
import android.util.Log;

import crystal.log.LogEntry;
import crystal.util.NetworkHelper;
import crystal.util.Util;
import crystal.webservice.service.WebLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpPost extends WebServiceRunner
{
	private static final String POST = "Post";
	/**
	 * Stored as a field so that sendResponse can read its headers and status line after post has
	 * finished.
	 */
	private HttpResponse response;
	private ArrayList<NameValuePair> Headers = new ArrayList<NameValuePair>();
	private int RequestCode;
	private RequestCompletedListener listener;
	private String URL;
	private Object object;
	private Context context;

	//Status Codes
	public static final int HTTP_RESPONSE_NULL = -10; //Message: Response from Server was null (-10)
	public static final int HTTP_ERROR = -11;// Message: Error trying to perform the request (-11)
	public static final int HTTP_UNKNOWN_HOST = -12;// Message: UnknownHost Exception (-12)
	public static final int HTTP_CONNECTION_REFUSED = -16;// Message: Connection refused (-16)
	public static final int RESPONSE_ERROR = -15;// Message: Parser failed (-15)
	/**
	 * These two codes come from post's early checks, which run before any client is created.
	 */
	public static final int NO_NETWORK = -17;
	public static final int HOST_NOT_AVAILABLE = -18;

	public HttpPost (Context context, int RequestCode, String URL,Object object,RequestCompletedListener listener)
	{
		this.URL = URL;
		this.context = context;
		if (object == null)
		{
			throw new IllegalArgumentException("Object cannot be null. Try Empty Json instead.");
		}
		this.object = object;
		this.listener = listener;
		this.RequestCode = RequestCode;
	}
  
	@Override
	public void run() {
		post();
	}
	
	/**
	 * Writes a debug entry to the log returned by WebLog.getLog for this context, alongside the
	 * Logcat output.
	 */
	private void log(String tag,String message) {
    	WebLog log = WebLog.getLog(context);
    	log.write(new LogEntry(new Date(), tag, message,LogEntry.LogLevel.DEBUG));
    	
    }
	/**
	 * Writes the message as one error entry and, when an exception is given, writes its full stack
	 * trace as a second entry.
	 */
	private void error(String tag,String message,Exception e) {
    	WebLog log = WebLog.getLog(context);
    	log.write(new LogEntry(new Date(), tag, message,LogEntry.LogLevel.ERROR));
    	if (e != null) 
    	{
        	final StringWriter writer = new StringWriter();
        	final PrintWriter spw = new PrintWriter(writer); 
        	e.printStackTrace(spw);
	        log.write(new LogEntry(new Date(), tag, writer.toString(),LogEntry.LogLevel.ERROR));
    	}
    }
	
    public void addHeader(String Name, String Value)
    {
    	Headers.add(new BasicNameValuePair(Name, Value));
    }
	
	public void post()
	{
		// Both early checks report through sendResponse with a null payload, so the listener
		// receives NO_NETWORK (-17) or HOST_NOT_AVAILABLE (-18) as the status, with no data.
		if (!NetworkHelper.isNetworkAvailable(context)) {
			sendResponse(NO_NETWORK,"Data connection is required to process request",null);
			return;
		}
		
		if (!NetworkHelper.isHostAvailable(context,URL))
		{
			sendResponse(HOST_NOT_AVAILABLE,"Unable to connect to Host Server",null);
			return;
		}
		
		int statusCode = HTTP_RESPONSE_NULL;//error
		String StatusLine = null;
		String payloads = null;
		
		
		
		
        HttpClient httpClient = new DefaultHttpClient();
        org.apache.http.client.methods.HttpPost httpPost = new org.apache.http.client.methods.HttpPost(URL);
        try
        { 
    	  httpPost.addHeader("Source", "Android");
    	  httpPost.addHeader("Accepts", "application/json");
    	  
    	  Log.v(POST, URL);
    	  log("HttpPost","URL: " + URL);
    	  
    	  //Json Post Object
    	  HttpEntity entity;
    	  // A caller-supplied HttpEntity is sent unchanged with its own Content-Type header. Any
    	  // other object is serialized to JSON and labelled application/json.
    	  if (object instanceof HttpEntity)
    	  {
    		  entity = (HttpEntity)object;
    		  httpPost.addHeader(entity.getContentType());
    	  } else {
	          String msg = WebService.serializeWebServiceObject(context, object);
	          
	          Log.v(POST, "Request Json");
	          Log.v(POST, msg);
	          log("HttpPost","Request Json: " + msg);
	      	  httpPost.addHeader("Content-type", "application/json");
	      	  entity = new StringEntity(msg);
    	  }
    	  
    	  
    	  

      	
      	httpPost.setEntity(entity);

      	//Add Headers
      
          for (NameValuePair n : Headers) {
        	  // Caller headers are added after the body's content type, so a caller Content-type
        	  // header is sent in addition to it, not in place of it.
        	  httpPost.addHeader(n.getName(),n.getValue());
          }

          
          response = null;
          
          
          try
          { 
            Log.v(POST, "Executing Web Request");
        	// Failures of execute are handled here so that a refused connection gets its own code.
        	// Any other failure leaves response null and statusCode at HTTP_RESPONSE_NULL.
        	response = httpClient.execute(httpPost);
        	Log.v(POST, "Completed Web Request");
          }
          catch(HttpHostConnectException ex)
          {
        	  Log.e(POST, "Connection refused",ex);
        	  error("HttpPost","Connection refused",null);
        	  statusCode = HTTP_CONNECTION_REFUSED;
          }
          catch (Exception e) 
          {
           	Log.e(POST, "Failed Web Request", e);
        	error("HttpPost","Failed Web Request",e);
          } 
          
          if (response != null)
      	  {
      		statusCode = response.getStatusLine().getStatusCode();
      		StatusLine = response.getStatusLine().getReasonPhrase(); 
      		
      		final HttpEntity ret = response.getEntity();
      		// Unlike HttpFileGet, this class always reads the body as text, whatever its content
      		// type.
      		if (ret == null) {
      			statusCode = HTTP_RESPONSE_NULL;
      		} else {
      			InputStream inputStream = ret.getContent();
      			try {
      				byte[] bytes = Util.ReadToEOF(inputStream, ret.getContentLength());
      				payloads = Util.getStringFromByteArray(bytes);
      			} finally {
      				inputStream.close();
      			}
      		}
            
      	 }
        }
        catch(UnknownHostException ex)
        {
      		Log.e(POST, "Error", ex);
      		error("HttpPost","Error",ex);
      		statusCode = HTTP_UNKNOWN_HOST;
        }
        catch(UnsupportedEncodingException ex)
        {
      		Log.e(POST, "Error", ex);
      		error("HttpPost","Error",ex);
      		statusCode = HTTP_ERROR;
        }
        catch(ClientProtocolException ex)
        {
      		Log.e(POST, "Error", ex);
      		error("HttpPost","Error",ex);
      		statusCode = HTTP_ERROR;

        }
        catch(IOException ex)
        {
     		Log.e(POST, "Error", ex);
     		error("HttpPost","Error",ex);
      		statusCode = HTTP_ERROR;

        }
        catch(Exception ex)
        {
        	Log.e(POST, "Error", ex);
        	error("HttpPost","Error",ex);
      		statusCode = HTTP_ERROR;
      		
        }
        // The client is shut down on every normal path, because each Exception thrown inside the
        // try is caught above.
        httpClient.getConnectionManager().shutdown();
        
		// A status of 0 is reported to the listener as 200.
		if (statusCode == 0) statusCode = HttpStatus.SC_OK;//Change status code to 200 if successful.
    	sendResponse(statusCode,StatusLine,payloads);
	}
	
	
	
	/**
	 * This method is called publish the http post response to user.
	 * @param Status HTTP Status Code
	 * @param StatusMessage HTTP Status Message
	 * @param PayLoads Json return results.
	 */
	public void sendResponse(final int Status, final String StatusMessage, String PayLoads)
	{
		Header[] headers = null;
		
		// Null when the request never produced a response, as after the early network checks.
		if (response != null) headers = response.getAllHeaders();
		
		log("HttpPost",StatusMessage);

		
		//Response from Server was null (-10)
		if (Status == HttpStatus.SC_OK && PayLoads == null)
		{
			log("HttpPost","Response is Null");
			
			// A 200 reply with no body is reported as HTTP_RESPONSE_NULL, not as success.
			publishResult(RequestCode, HTTP_RESPONSE_NULL, StatusMessage, null, headers);
			return;
		}
		
		//No payload: report the status as is
		if (PayLoads == null)
		{
			// Covers failures from post. For example, a refused connection passes -16 with no
			// payload, and the listener receives -16 with no data.
			publishResult(RequestCode, Status, StatusMessage, null, headers);
			return;
		}
		
	   // This point is reached only with a payload, and post sets a payload only after a response
	   // arrived, so response is non-null from here on.
	   Log.v("HttpResponse",URL);
	   Log.v("HttpResponse",response.getStatusLine().getReasonPhrase());
	   
	   
	   if (headers != null) {
		   Log.v("HttpResponse","--Headers--");
		   StringBuilder headerstr = new StringBuilder();
		   for (Header h : headers) {
			   Log.v("HttpResponse",h.getName() + "=" + h.getValue());
			   headerstr.append(h.getName() + "=" + h.getValue() + "\n");
		   }
		   log("HttpPost","Header: \n" + headerstr.toString());
	   }
	   
	   Log.v("HttpResponse",PayLoads);
	   log("HttpPost","Response: " + PayLoads);
	   
	   //Any HTTP Status code other than 200 is an error
	   if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
	   {
		   // A non-200 reply is logged but not parsed, and the listener receives the server's code
		   // with no data.
		   publishResult(RequestCode, response.getStatusLine().getStatusCode(), StatusMessage, null, headers);
		   return;
	   }
	   
	   //Try to parse the payload if it exists.
       Object Data = null;
	   try
	   {
		   // getObject, inherited from WebServiceRunner, converts the text. Any exception it
		   // throws becomes RESPONSE_ERROR (-15).
		   Data = getObject(PayLoads);
	   }
	   catch(Exception ex)
	   {
		   Log.e("Parser", "Error", ex);
		   error("HttpPost","Parser failed",ex);
		   publishResult(RequestCode, RESPONSE_ERROR, StatusMessage, null, headers);
	       return;
       }
       
       
       //WebService network call was successful.
       publishResult(RequestCode, Status, StatusMessage, Data, headers);
	   return;
	}
	
	private void publishResult(final int requestCode,final int StatusCode,final String StatusLine,final Object Data,final Header[] Headers) {
		// On SynchronizationThread the listener runs synchronously on the calling thread. On any
		// other thread it is handed to WebService.runOnUIThread.
		if (SynchronizationThread.isCurrentThread())
		{
			listener.onRequestCompleted(requestCode, StatusCode, StatusLine, Data, Headers);
		} else {
			WebService.runOnUIThread(new Runnable() {	
				
				@Override
				public void run() {
					listener.onRequestCompleted(requestCode,StatusCode, StatusLine, Data, Headers);					
				}
				
			});
		}
	}
	
	

}
