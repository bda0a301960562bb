package crystal.webservice.service;

import android.content.Context;

import crystal.util.HeaderUtil;
import crystal.webservice.HttpFileGet;
import crystal.webservice.HttpPost;
import crystal.webservice.RequestCompletedListener;
import crystal.webservice.SynchronizationThread;
import crystal.webservice.WebService;
import crystal.webservice.beans.Response;
import crystal.webservice.service.annotation.SessionID;

import org.apache.http.Header;

/**
 * The main part of the architecture, any web service objects must extends this
 * object
 * 
 * 
 */
public abstract class AbstractWebService {
    private String BaseURL;
    private WebService service;
    private Context context;
    private LoginService loginService;

    /**
     * Construct an instance of this class by specifying the application context
     * and the base url
     */
    public AbstractWebService(Context context, String BaseURL, int beanMap,
            LoginService loginService) {
        this.BaseURL = BaseURL;
        this.context = context;
        // Each service instance connects with its own beanMap.
        service = WebService.connect(context, beanMap);
        this.loginService = loginService;
    }

    /**
     * Specify the method to be called on the webservice
     * 
     * @param MethodName
     *            the name of the method to be called
     * @param RequestCode
     *            the Request code by the listener after call
     * @param input
     *            an @{@link WebServiceObject} value to be passed as a parameter
     *            for the above method
     */
    public void callMethod(String MethodName, int RequestCode, Object input,
            RequestCompletedListener listener) {
        callMethod(MethodName, RequestCode, input, false, listener);
    }

    /**
     * Specify the method to be called on the webservice
     * 
     * @param MethodName
     *            the name of the method to be called
     * @param RequestCode
     *            the Request code by the listener after call
     * @param input
     *            an @{@link WebServiceObject} value to be passed as a parameter
     *            for the above method
     */
    public void callMethod(String MethodName, int RequestCode, Object input,
            boolean isSecure, RequestCompletedListener listener) {
        // Builds BaseURL/serviceName/MethodName. For example, base "B", service "Users" and method
        // "Login" give "B/Users/Login". A null BaseURL becomes the text "null".
        String URL = new StringBuilder(String.valueOf(BaseURL)).append("/")
                .append(getServiceName()).append("/").append(MethodName)
                .toString();
        MethodCaller caller = new MethodCaller(context, RequestCode, URL,
                input, isSecure, listener);
        // run() executes on the calling thread. The HTTP request itself is queued, or run inline
        // as MethodCaller decides.
        caller.run();
    }

    /**
     * Download a method that returns a bytestream
     * 
     * @param MethodName
     *            the name of the method to be called
     * @param RequestCode
     *            the Request code by the listener after call
     * @param input
     *            an @{@link WebServiceObject} value to be passed as a parameter
     *            for the above method
     */
    public void downloadFile(String MethodName, int RequestCode, Object input,
            boolean isSecure, RequestCompletedListener listener) {
        String URL = new StringBuilder(String.valueOf(BaseURL)).append("/")
                .append(getServiceName()).append("/").append(MethodName)
                .toString();
        FileMethodCaller caller = new FileMethodCaller(context, RequestCode,
                URL, input, isSecure, listener);
        caller.run();
    }

    /**
     * By default the web service should send back its message response in the
     * name "Message".
     * 
     * @return the name of the header that contains human readable message sent
     *         by the sever
     */
    public String getMessageHeaderName() {
        return "Message";
    }

    /**
     * The name of the service to be called on server
     * 
     * @return return the name of service
     */
    public abstract String getServiceName();

    public Context getContext() {
        return context;
    }

    /**
     * Same session and retry flow as MethodCaller, but the listener receives the downloaded file
     * instead of parsed data.
     */
    public class FileMethodCaller implements Runnable, RequestCompletedListener,
            LoginListener {

        /**
         * Internal request code. Completions with any other code are ignored, and the caller's own
         * RequestCode is passed on unchanged.
         */
        private static final int METHOD_REQUEST = 1;
        private static final int MAX_RETRY = 5;

        private RequestCompletedListener listener;
        private Context context;
        private Object object;
        /**
         * Counts every run of this caller, including reruns after a login. Each call builds a new
         * caller, so the limit is per call.
         */
        private int retry = 0;
        private String URL;
        private int RequestCode;

        private HttpFileGet fileGet;
        private boolean isSecure;

        public FileMethodCaller(Context context, int RequestCode, String URL,
                Object Object, boolean isSecure, RequestCompletedListener listener) {
            this.URL = URL;
            this.context = context;
            this.object = Object;
            this.listener = listener;
            this.RequestCode = RequestCode;
            this.isSecure = isSecure;
        }

        @Override
        public void run() {
            String sessionID = loginService.getSessionID();
            // A session is needed when isSecure is set or the input class carries SessionID. The
            // input must be non-null unless isSecure is true.
            if (isSecure || object.getClass().isAnnotationPresent(SessionID.class)) {
                if (sessionID == null) {
                    // When AutoLogin cannot start a login the listener gets -11 "Unable to Login".
                    // Otherwise nothing is sent now, and run() resumes through the login callbacks.
                    if (!authenticate()) {
                        listener.onRequestCompleted(RequestCode,
                                HttpFileGet.HTTP_ERROR,
                                "Unable to Login", null, null);
                        return;
                    }
                    return;
                }
            }
            // below goes if the call needs no session or if sessionID is
            // present
            if (retry < MAX_RETRY) {
                retry++;
                fileGet = new HttpFileGet(context, METHOD_REQUEST, URL, object,
                        this);
                // The session header is added only when isSecure is set.
                if (isSecure) {
                    fileGet.addHeader(loginService.getSessionIDHeaderKey(),
                            sessionID);
                }
                service.submit(fileGet);
            } else {
                listener.onRequestCompleted(RequestCode,
                        HttpFileGet.HTTP_ERROR, "Max Retried", null,
                        null);
            }
        }

        @Override
        public void onRequestCompleted(int internalRequestCode, int StatusCode,
                String StatusLine, Object Data, Header[] headers) {
            switch (internalRequestCode) {
                case METHOD_REQUEST:
                    if (Data != null && Data instanceof Response) {
                        Response response = (Response) Data;
                        String Message = response.Message;
                        // When AutoLogin returns true, the listener is not told now because the
                        // login callback reruns the request. Otherwise the original response is
                        // passed on.
                        if ("Session Expired".equalsIgnoreCase(Message)) {
                            if (authenticate())
                                return;
                        }
                    } else {
                        // Without a parsed Response, the message is read from the header named by
                        // getMessageHeaderName, which subclasses may override.
                        String Message = HeaderUtil.getValue(headers,
                                getMessageHeaderName());
                        if (Message != null) {
                            if (Message
                                    .equalsIgnoreCase("Session Expired")) {
                                if (authenticate())
                                    return;
                            }
                        }
                    }
                    listener.onRequestCompleted(RequestCode, StatusCode,
                            StatusLine, fileGet.getOutFile(), headers);
                    break;
                default:
                    break;
            }

        }

        public boolean authenticate() {
            return loginService.AutoLogin(this);
        }

        @Override
        public void onLoginComplete(String Message, String UserName) {
            // Reruns the whole call, which uses up another retry.
            run();
        }

        @Override
        public void onLoginFailed(String Message) {
            // -11 is the status code used for every local failure: login, max retries and failed
            // login.
            listener.onRequestCompleted(RequestCode,
                    HttpFileGet.HTTP_ERROR, Message, null, null);
        }
    }

    public class MethodCaller implements Runnable, RequestCompletedListener,
            LoginListener {

        private static final int METHOD_REQUEST = 1;
        private static final int MAX_RETRY = 5;

        private RequestCompletedListener listener;
        private Context context;
        private Object object;
        private int retry = 0;
        private String URL;
        private int RequestCode;
        private boolean isSecure;

        public MethodCaller(Context context, int RequestCode, String URL,
                Object Object, boolean isSecure, RequestCompletedListener listener) {
            this.URL = URL;
            this.context = context;
            this.object = Object;
            this.listener = listener;
            this.RequestCode = RequestCode;
            this.isSecure = isSecure;
        }

        @Override
        public void run() {
            String sessionID = loginService.getSessionID();
            if (isSecure || object.getClass().isAnnotationPresent(SessionID.class)) {
                if (sessionID == null) {
                    if (!authenticate()) {
                        listener.onRequestCompleted(RequestCode,
                                HttpPost.HTTP_ERROR,
                                "Unable to Login", null, null);
                        return;
                    }
                    return;
                }
            }
            // below goes if the call needs no session or if sessionID is
            // present
            if (retry < MAX_RETRY) {
                retry++;
                HttpPost post = new HttpPost(context, METHOD_REQUEST, URL,
                        object, this);
                if (isSecure) {
                    post.addHeader(loginService.getSessionIDHeaderKey(),
                            sessionID);
                }
                // Already on the synchronization thread, so the post runs inline instead of being
                // submitted to the web service queue.
                if (SynchronizationThread.isCurrentThread()) {
                    post.run();
                } else {
                    service.submit(post);
                }
            } else {
                listener.onRequestCompleted(RequestCode,
                        HttpPost.HTTP_ERROR, "Max Retried", null,
                        null);
            }
        }

        @Override
        public void onRequestCompleted(int internalRequestCode, int StatusCode,
                String StatusLine, Object Data, Header[] headers) {
            switch (internalRequestCode) {
                case METHOD_REQUEST:
                    if (Data != null && Data instanceof Response) {
                        Response response = (Response) Data;
                        String Message = response.Message;
                        if ("Session Expired".equalsIgnoreCase(Message)) {
                            if (authenticate())
                                return;
                        }
                    } else {
                        String Message = HeaderUtil.getValue(headers,
                                getMessageHeaderName());
                        if (Message != null && Message
                                .equalsIgnoreCase("Session Expired")) {
                            if (authenticate())
                                return;
                        }
                    }
                    listener.onRequestCompleted(RequestCode, StatusCode,
                            StatusLine, Data, headers);
                    break;
                default:
                    break;
            }
        }

        public boolean authenticate() {
            return loginService.AutoLogin(this);
        }

        @Override
        public void onLoginComplete(String Message, String UserName) {
            run();
        }

        @Override
        public void onLoginFailed(String Message) {
            listener.onRequestCompleted(RequestCode,
                    HttpPost.HTTP_ERROR, Message, null, null);
        }

    }

}
