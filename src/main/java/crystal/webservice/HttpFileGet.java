/*
 * Sends an object as a JSON POST, then either returns a JSON reply or saves any other reply body
 * to a cache file. run calls post, which builds and executes the request and uses the reply's
 * content type to choose between reading the body as text and streaming it into outFile. post then
 * hands a status, reason phrase and payload to sendResponse. sendResponse chooses the status code
 * and parsed data for the listener and delivers them in every branch through
 * WebService.runOnUIThread. After completion, getOutFile returns a file only when a non-JSON body
 * was written, because JSON replies and failures set it to null.
 */
package crystal.webservice;

import android.content.Context;
import android.util.Log;

import crystal.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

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

public class HttpFileGet extends WebServiceRunner
{
	private static final String POST = "Post";
	/**
	 * Kept as a field because sendResponse reads its status line and headers after post has
	 * finished.
	 */
	private HttpResponse response;
	/**
	 * Holds the extra headers from addHeader, which are sent after the fixed Source, Content-type
	 * and Accepts headers; adding the same name twice sends it twice.
	 */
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
	 * Destination for a non-JSON reply body. It is set to null when the reply is JSON or the
	 * request fails, so callers can tell whether a file was written.
	 */
	private File outFile;
	
	public HttpFileGet (Context context, int RequestCode, String URL,Object object,RequestCompletedListener listener)
	{
		this.URL = URL;
		this.context = context;
		if (object == null)
		{
			// The request body is always produced by serializing this object, so a null object
			// cannot be sent.
			throw new IllegalArgumentException("Object cannot be null. Try Empty Json instead.");
		}
		this.object = object;
		this.listener = listener;
		this.RequestCode = RequestCode;
		
		// Every instance uses the same file name in the cache directory, so creating an instance
		// deletes whatever an earlier download left there.
		outFile = new File(context.getCacheDir(),"tempFile");
		outFile.delete();
	}
  
	@Override
	public void run() {
		post();

	}
	
    /**
     * Headers must be added before run, because post reads this list once while it builds the
     * request.
     */
    public void addHeader(String Name, String Value)
    {
    	Headers.add(new BasicNameValuePair(Name, Value));
    }

    public File getOutFile() {
    	return outFile;
    }
	
	
	public void post()
	{
		// Starts as the null-response code. It changes only when a response arrives or an
		// exception selects a more specific code.
		int statusCode = HTTP_RESPONSE_NULL;//error
		String StatusLine = null;
		String payloads = null;


		HttpClient httpClient = createClient();
        org.apache.http.client.methods.HttpPost httpPost = new org.apache.http.client.methods.HttpPost(URL);

        try
        { 
        	  httpPost.addHeader("Source", "Android");
        	  httpPost.addHeader("Content-type", "application/json");
        	  httpPost.addHeader("Accepts", "*");
          for (NameValuePair n : Headers) {
        	  httpPost.addHeader(n.getName(),n.getValue());
          }

          // Serialization runs inside the outer try, so a failure here is reported as HTTP_ERROR.
          String msg = WebService.serializeWebServiceObject(context, object);
          
          Log.v(POST, URL);
          Log.v(POST, "Request Json");
          Log.v(POST, msg);
          
          
          
          StringEntity entity = new StringEntity(msg);
      	httpPost.setEntity(entity);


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
        	  statusCode = HTTP_CONNECTION_REFUSED;
          }
          catch (Exception e) 
          {
           	Log.e(POST, "Failed Web Request", e);
          } 
          
          if (response != null)
      	  {
      		statusCode = response.getStatusLine().getStatusCode();
      		StatusLine = response.getStatusLine().getReasonPhrase(); 
          
      		
      		
    		final HttpEntity ret = response.getEntity();

    		
    		 
    		// A response without an entity is reported as a null response, even when the server
    		// status was 200.
    		if (ret == null) {
    			 statusCode = HTTP_RESPONSE_NULL;
    		} else {
    	
    			// The content type selects the branch. For example, "application/json;
    			// charset=utf-8" is lowercased and contains application/json, so the body is read
    			// as text, while "image/png" is streamed to outFile.
    			if (ret.getContentType() != null && ret.getContentType().getValue().toLowerCase(Locale.ENGLISH).contains("application/json"))
    			{
		    		InputStream inputStream = ret.getContent();
		    		try {
		    			// The declared content length is passed on; HttpEntity reports it as
		    			// negative when the server does not state it.
		    			byte[] bytes = Util.ReadToEOF(inputStream, ret.getContentLength());
		    			payloads = Util.getStringFromByteArray(bytes);
		    		} finally {
		    			inputStream.close();
		    		}
		    		outFile = null; //if this is json we don't need output file.
    			}  else {
        			//its a file 
    				FileOutputStream fout = null;
    				InputStream inputStream = null;
        			
    				try {
    					fout = new FileOutputStream(outFile);
    					byte[] buffer = new byte[2048];
    					//read until end of stream.
    					inputStream = ret.getContent();
    					// Copies the body in 2048-byte chunks until read returns -1. Only the
    					// count actually read is written, so a short final chunk adds no leftover
    					// bytes.
    					for (int in = 0; (in = inputStream.read(buffer,0,2048)) != -1;) {
    						fout.write(buffer,0,in);
    					}
    					// A fixed small JSON object is passed on as the payload, so sendResponse
    					// treats a completed download as a success and parses it like any other
    					// reply.
    					payloads = "{ \"d\": true }"; //just return d = true
    				} finally {
    					// Both streams are closed even when the copy fails. The exception then
    					// reaches the outer handlers, which report HTTP_ERROR and drop outFile.
    					if (fout!= null) fout.close();
    					if (inputStream != null) inputStream.close();
    				}
        		}
    		}
            
      	 }

          
        }
        catch(UnknownHostException ex)
        {
      		Log.e(POST, "Error", ex);
      		statusCode = HTTP_UNKNOWN_HOST;
      		outFile = null;
        }
        catch(UnsupportedEncodingException ex)
        {
      		Log.e(POST, "Error", ex);
      		statusCode = HTTP_ERROR;
      		outFile = null;
        }
        catch(ClientProtocolException ex)
        {
      		Log.e(POST, "Error", ex);
      		statusCode = HTTP_ERROR;
      		outFile = null;

        }
        catch(IOException ex)
        {
     		Log.e(POST, "Error", ex);
      		statusCode = HTTP_ERROR;
      		outFile = null;

        }
        catch(Exception ex)
        {
        	Log.e(POST, "Error", ex);
      		statusCode = HTTP_ERROR;
      		outFile = null;
        }
        // The client is shut down on every normal path, because each Exception thrown inside the
        // try is caught above.
        httpClient.getConnectionManager().shutdown();
        
		// A status of 0 is reported to the listener as 200.
		if (statusCode == 0) statusCode = HttpStatus.SC_OK;//Change status code to 200 if successful.
    	sendResponse(statusCode,StatusLine,payloads);
	}
	
	/**
	 * post takes its client from this protected factory, so a subclass can supply a differently
	 * configured client.
	 */
	protected DefaultHttpClient createClient() {
		return new DefaultHttpClient();
	}
	
	
	/**
	 * This method is called publish the http post response to user.
	 * @param Status HTTP Status Code
	 * @param StatusMessage HTTP Status Message
	 * @param PayLoads Json return results.
	 */
	public void sendResponse(final int Status, final String StatusMessage, String PayLoads)
	{
		// Headers come from the stored response, so they are null whenever no response arrived.
		Header[] headers = null;
		
		if (response != null) headers = response.getAllHeaders();
			
		// A final copy is needed because the anonymous Runnables below can capture only
		// effectively final locals, and headers is reassigned above.
		final Header[] headersCopy = headers;


		
		//Response from Server was null (-10)
		if (Status == HttpStatus.SC_OK && PayLoads == null)
		{
			WebService.runOnUIThread(new Runnable() {	
				
				@Override
				public void run() {
					listener.onRequestCompleted(RequestCode, HTTP_RESPONSE_NULL, StatusMessage, null,headersCopy);	
				}
				
			});
			return;
		}
		
		//No payload: report the status as is
		if (PayLoads == null)
		{
			// Failures from post arrive here. For example, an UnknownHostException gives Status
			// -12 and a null payload, so the listener receives -12 with no data.
			WebService.runOnUIThread(new Runnable() {	
				
				@Override
				public void run() {
					listener.onRequestCompleted(RequestCode, Status, StatusMessage, null,headersCopy);	
				}
				
			});
			return;
		}
		
	   Log.v("HttpResponse",URL);
	   Log.v("HttpResponse",response.getStatusLine().getReasonPhrase());
	   Log.v("HttpResponse","--Headers--");
	   
	   if (headers != null) {
		   for (Header h : headers) {
			   Log.v("HttpResponse",h.getName() + "=" + h.getValue());
		   }
	   }
	   
	   Log.v("HttpResponse",PayLoads);
		
	   //Any HTTP Status code other than 200 is an error
	   if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
	   {
			// The check uses the response's own status code, so a non-200 reply body is logged but
			// never parsed.
			WebService.runOnUIThread(new Runnable() {	
				
				@Override
				public void run() {
					listener.onRequestCompleted(RequestCode, response.getStatusLine().getStatusCode(), StatusMessage, null,headersCopy);			
				}
				
			});
			return;
	   }
	   
	   //Try to parse the payload if it exists.
       Object Data = null;
	   try
	   {
		   // getObject, inherited from WebServiceRunner, converts the payload. Any exception it
		   // throws is reported as RESPONSE_ERROR with no data.
		   Data = getObject(PayLoads);
	   }
	   catch(Exception ex)
	   {
		   Log.e("Parser", "Error", ex);
		   WebService.runOnUIThread(new Runnable() {	
				
				@Override
				public void run() {
					listener.onRequestCompleted(RequestCode, RESPONSE_ERROR, StatusMessage, null,headersCopy);
				}
				
			});
		   return;
       }
       
       
       // Data is assigned inside the try block, so it is copied into a final local that the
       // Runnable can capture.
       final Object finalParsed = Data;
	   //WebService network call was successful.

	   WebService.runOnUIThread(new Runnable() {	
			
		   @Override
			public void run() {
				 listener.onRequestCompleted(RequestCode, Status, StatusMessage, finalParsed,headersCopy);		
			}
			
	   });
	   return;
	}
	
	

}
