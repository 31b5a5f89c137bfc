/*
 * Wraps one Apache HttpClient 4 client that sends GET and POST requests to a cloud service rooted
 * at protocol, host, port and the fixed application path. The constructor builds the service URL
 * and calls openConnection, which sets up a pooled client with credentials, timeouts, an optional
 * proxy and a retry handler. Every public request method adds the caller's headers and then the
 * two Romexis version headers, and passes the request to tryAndExecuteHttpCall. That method
 * repeats it on gateway or timeout statuses. Failures are turned into synthetic BasicHttpResponse
 * objects, so callers always get a status to check. The methods share one client, one
 * BasicHttpContext and the connectionActive flag, and they differ in whether the response body is
 * consumed, written to a file or handed back unread.
 */
package ralradex.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

import ralradex.types.RomexisVersion;
import ralradex.types.RxProperties;

public class HttpClientTools
{
	
	/**
	 * Sets up nothing: m_httpclient, m_serviceStr and the version strings stay null, so the
	 * request methods need the full constructor.
	 */
	public HttpClientTools(){	}
    	
	//Return codes.
	public static int E_HTTPCLIENT_OK = 200;
	public static int E_HTTPCLIENT_EXCEPTION = -1;	
	public static int E_HTTPCLIENT_RESPONSE = -2;
	public static int E_HTTPCLIENT_STREAM = -99;
	
	//Private variables
	private DefaultHttpClient m_httpclient = null;
	private HttpHost m_targetHost = null;
	private String m_hostName;
	private int m_hostPort;
	private String m_userName = null;
	private String m_passWord = null;
	private int m_retCode = E_HTTPCLIENT_OK;

	/**
	 * Total number of calls tryAndExecuteHttpCall makes, counting the first one, not the number of
	 * extra retries.
	 */
	private static final int HTTP_REQUEST_ATTEMPTS = 5;
	/**
	 * Pause in milliseconds before each repeated call in tryAndExecuteHttpCall.
	 */
	private static final int HTTP_REQUEST_RETRY_DELAY = 1000;
	
	//Application instance, appended to service URL.
	private static final String SERVER_APP_INSTANCE = "/rmxcloud/app";

	/**
	 * One context is passed to every execute call, so after a 401 or 407 the download methods read
	 * the auth state of the most recent exchange from it.
	 */
	private BasicHttpContext m_localContext;
    
    /**
     * Prefix of m_serviceStr; the full constructor overwrites this default, so it must include the
     * "://" part itself.
     */
    private String m_HttpProtoCol = "http://";
    
	/**
	 * Base URL that every service name is appended to, for all request methods except
	 * executeGetFileFromUrl.
	 */
	private String m_serviceStr;

	/**
	 * The proxy is applied only when the server name is non-null and the port is above zero;
	 * otherwise requests go direct.
	 */
	private String m_strProxyServer = null;
	private int    m_nProxyPort = 0;
	private String m_rx_version;
	private String m_rx_version_number;

	/**
	 * Set true by openConnection once credentials and timeouts are in place, and false by
	 * closeConnection; it decides whether openConnection first sends a test request.
	 */
	private boolean connectionActive = false;

	//Header addresses needed in this application
	public static final String HEADER_CONTAINER			= "Container";
	/**
	 * These names are added verbatim to requests, and getHeader matches them against response
	 * headers ignoring case.
	 */
	public static final String HEADER_FILENAME			= "File_Name";
	public static final String HEADER_FILE_LENGTH		= "File_Length";
	public static final String HEADER_ENABLE_CDN 		= "Enable_Cdn_Uri";
	public static final String HEADER_CDN_URI			= "Cdn_Uri";
	public static final String HEADER_USER_NAME			= "User_Name";
	public static final String HEADER_ACCOUNT_SIZE_USED	= "Account_Size_Used";
	public static final String HEADER_KONAKART_ID		= "Konakart_Id";
	public static final String HEADER_PARAM_NUMBER		= "Param_Number";
	public static final String HEADER_PARAM_VALUE		= "Param_Value";
	public static final String HEADER_RESPONSE_STRING	= "Response_String";
	public static final String HEADER_CASE_TYPE			= "Case_Type";
	public static final String HEADER_FILE_NUMBER		= "File_Number";
	public static final String HEADER_URL_PATH			= "Url_Path";
	public static final String HEADER_RECEIVER_EMAIL	= "Receiver_Email";
	public static final String HEADER_CASE_ID			= "Case_Id";
	public static final String HEADER_STARTING_BYTE		= "Starting_Byte";
	public static final String HEADER_USER_PRODUCT		= "User_Product";
	public static final String HEADER_MESSAGE_BODY		= "Message_Body";
	public static final String HEADER_MESSAGE_SUBJECT 	= "Message_Subject";
	public static final String HEADER_SENDER_EMAIL		= "Sender_Email";
	public static final String HEADER_DESCRIPTION		= "Description";
	public static final String HEADER_FILE_PW			= "File_Pw";
	public static final String HEADER_PATIENT_NAME		= "Patient_Name";
	public static final String HEADER_PUBLIC_KEY		= "Public_Key";
	public static final String HEADER_AUTH_UUID 		= "Auth_Uuid";
	public static final String HEADER_CHECKSUM 			= "Checksum";
	public static final String HEADER_RX_VERSION 		= "Romexis_Version";
	public static final String HEADER_RETURN_TEMP_URI 	= "Return_Temp_Uri";
	public static final String HEADER_TEMP_URI 			= "Temp_Uri";
	public static final String HEADER_DATE_FROM 		= "Date_From";
	public static final String HEADER_ORDER_STATUS 		= "Order_Status";
	public static final String HEADER_ACCOUNT_SIZE 		= "Account_Size";
	public static final String HEADER_CASE_STATUS 		= "Case_Status";
	public static final String HEADER_MILLISS_TO_WAIT 	= "Millis_To_Wait";
	public static final String HEADER_PERMISSION_TO_START 	= "Permission_To_Start";
	public static final String HEADER_DOWNLOAD_METHOD	 	= "Download_Method";
	public static final String HEADER_RX_VERSION_NUMBER	 	= "Romexis_Version_Number";
	public static final String HEADER_ENCRYPTION_LEVEL	 	= "Case_Handling_Number";
	public static final String HEADER_IS_MOBILE_CLIENT	 	= "Is_Mobile_Client";
	public static final String HEADER_CONN_TEST_RESULT	 	= "Conn_Test_Result";
	public static final String HEADER_UNIQUE_LICENSE_ID	 	= "Unique_License_Id";
	public static final String HEADER_LICENSE_NAME	 		= "License_Name";
	public static final String HEADER_EXPIRE_DATE	 		= "Expire_Date";

	/**
	 * Stores the connection settings, builds m_serviceStr, reads the version once for
	 * addCommonHeaders, and ends by calling openConnection. At that point connectionActive is
	 * still false, so no test request is sent.
	 */
	public HttpClientTools(
			String httpProtoCol, String strHostName, int nPort, 
			String strProxyServer, int nProxyPort, 
			String userName, String passWord)
	{
		RxLogWriter.writeLogMsg("HttpClientTools using application instance: " + SERVER_APP_INSTANCE, true);
		
		//Set members
		m_HttpProtoCol = httpProtoCol;
        m_hostName = strHostName;
        m_hostPort = nPort;
        m_userName = userName;
        m_passWord = passWord;

        m_serviceStr = m_HttpProtoCol + m_hostName + ":" + m_hostPort + SERVER_APP_INSTANCE;

        m_strProxyServer = strProxyServer;
        m_nProxyPort = nProxyPort;

		m_localContext = new BasicHttpContext();
		m_httpclient = new DefaultHttpClient();
			    
	    //Get Romexis version
	    RomexisVersion rx_version = new RomexisVersion();		   
		m_rx_version = rx_version.toString();
		// Only major and minor go into this header value, e.g. major 4 and minor 6 give "4.6",
		// while m_rx_version carries the full toString form.
		m_rx_version_number = rx_version.getMajor() + "." + rx_version.getMinor();

	    openConnection();
	}

	/**
	 * Rebuilds m_httpclient around a new pooling connection manager unless an active connection
	 * answers 200 on "/test". Calling it after closeConnection therefore always rebuilds, because
	 * connectionActive is then false. The test request goes through executeGetString, so a failed
	 * test yields the synthetic 503 and leads to a rebuild rather than an exception.
	 */
	public void openConnection()
	{
		int nRet = HttpStatus.SC_NOT_FOUND;

		// Only when the flag is set is a live request made; otherwise nRet keeps 404 and the else
		// branch runs.
		if (this.connectionActive)
		{
			//If connection already open, then try and test if that is the case
			HttpResponse response = executeGetString("/test");
			nRet = response.getStatusLine().getStatusCode();
		}

		if (nRet == HttpStatus.SC_OK)
		{
			System.out.println("**Connection already open, no need to reestablish.");
		}
		else
		{
			System.out.println("**Connection was not open. Reestablishing connection...");

			// The scheme registry and parameters are taken from the current client before it is
			// replaced, so settings stored in its params carry over into the new client.
			ClientConnectionManager mgr = m_httpclient.getConnectionManager(); 
			HttpParams params = m_httpclient.getParams();
			SchemeRegistry schemeRegistry = mgr.getSchemeRegistry();
	
			boolean devEnv = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
			
			if (devEnv)
			{
				schemeRegistry = getSchemeRegistryForTrustAllCerts(schemeRegistry);
			}
			
			// Replaces the client's default manager so that up to 15 connections per route and 40
			// in total can be leased at once.
			PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(schemeRegistry);
			connectionManager.setDefaultMaxPerRoute(15);
			connectionManager.setMaxTotal(40);
			m_httpclient = new DefaultHttpClient(connectionManager, params);
			
			List authPrefs = new ArrayList(2);
			authPrefs.add(AuthPolicy.DIGEST);
			authPrefs.add(AuthPolicy.BASIC);
			m_httpclient.getParams().setParameter("Digest", authPrefs);
	
			//Check if we are using SSL or http
			boolean bUseSSL = false;
			// Only ports 8443 and 443 count as SSL here. m_targetHost is used just to build the
			// AuthScope below; the requests themselves use m_serviceStr and its protocol prefix.
			if (m_hostPort == 8443 || m_hostPort == 443)
				bUseSSL = true;
				
			//SSL
			if (bUseSSL)
				m_targetHost = new HttpHost(m_hostName, m_hostPort, "https");
			else
				m_targetHost = new HttpHost(m_hostName, m_hostPort, "http");
	
			//Proxies
			if (m_strProxyServer != null && m_nProxyPort > 0)
			{
				HttpHost proxy = new HttpHost(m_strProxyServer, m_nProxyPort);
				m_httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
				
			//Host
			int nPort = m_targetHost.getPort();
			String hostName = m_targetHost.getHostName();
			// Credentials are bound to this exact host and port, so a server reached on another
			// host or port is not sent them.
			AuthScope authScope = new AuthScope(hostName, nPort);
			
			try
			{
				//Credentials
				m_httpclient.getCredentialsProvider().setCredentials(authScope, 
						new UsernamePasswordCredentials(m_userName , m_passWord));
				// Both a 60-second socket read timeout and a 60-second wait for a pooled
				// connection; the second is set by its raw parameter name.
				m_httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(60000));
				m_httpclient.getParams().setParameter("http.connection-manager.timeout", new Long(60000));
				
				// Allows up to 30 retries on I/O exceptions, including requests already sent. This
				// is separate from the status-based retries in tryAndExecuteHttpCall, which can
				// multiply the total number of calls.
				m_httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(30, true));
				// Reached only if none of the settings above threw; a failure leaves the flag
				// false, so the next openConnection rebuilds again.
				this.connectionActive = true;
			}
			catch (Exception ex)
			{
				System.out.println("(HttpClient:Constructor()) Exception when setting credentials");
			}
		}
	}
	
	private SchemeRegistry getSchemeRegistryForTrustAllCerts(SchemeRegistry schemeRegistry)
	{
        //Trust manager accepting any certificate, used only in the development environment
		X509TrustManager trustManager = null;
		
		try 
		{
			System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");

			trustManager = new X509TrustManager()
			{
			    public void checkClientTrusted(X509Certificate[] chain, String authType) 
			    	throws CertificateException {}

			    public void checkServerTrusted(X509Certificate[] chain, String authType) 
			    	throws CertificateException {}

			    public X509Certificate[] getAcceptedIssuers() 
			    {
			        return null;
			    }
			};
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}		
	        
		SSLContext sslContext = null;

		try 
		{
			sslContext = SSLContext.getInstance("SSL");
		} 
		catch (NoSuchAlgorithmException e) {}		
	              
		try 
		{
			if (sslContext != null)
	            sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());
		} 
		catch (KeyManagementException e) {}
	      			
	    SSLSocketFactory ssf = new SSLSocketFactory(sslContext, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
	    schemeRegistry.register(new Scheme("https", 443, ssf));

	    return schemeRegistry;
	}
	
	/**
	 * Shuts down the pooled connection manager, which closes its connections; the client must be
	 * rebuilt with openConnection before any further request.
	 */
	public void closeConnection()
	{
		m_httpclient.getConnectionManager().shutdown();
		connectionActive = false;
	}

	/**
	 * Sends a GET to m_serviceStr plus serviceName and returns the response after its body has
	 * been consumed. Callers can therefore read the status line and headers (see getHeader) but
	 * not the entity content.
	 */
	public HttpResponse executeGetString(String serviceName, Header... requestHeaders)
	{
		HttpGet httpGet = new HttpGet(m_serviceStr + serviceName);
	    for(Header header: requestHeaders)
	    	httpGet.addHeader(header);
	    
	    httpGet = (HttpGet)addCommonHeaders(httpGet);

	    HttpResponse response = null;
		try 
		{
			// Exceptions, including those after all retries, are caught here. The response
			// variable is still null then, so the null check below always replaces it with a 503.
			response = tryAndExecuteHttpCall(httpGet);
	    } 
	    catch (Exception ex) 
	    {
	    	System.out.println("Response failed. Is the 'Cloud server'on and running?");
	    	ex.printStackTrace(System.out);
			if (response == null)
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE, "Connection to cloud server failed.");
	    } 
		finally
		{
			if (response != null)
			{
				// Consuming the entity returns the connection to the pool; without this the
				// 15-per-route limit could be used up by unread responses.
				HttpEntity entity = response.getEntity();
				try
				{
					if (entity != null)
						EntityUtils.consume(entity);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace(System.out);
				}
			}
		}

		return response;		
	}

	/**
	 * Appends serviceName to m_serviceStr and delegates to executeGetFile; because 206 Partial
	 * Content is accepted there, a partial body is saved like a full one.
	 */
	public HttpResponse executeResumableGetFile(String serviceName, String saveFileName, ICloudProgressCounter listener, Header... requestHeaders)
	{
		String serviceString = m_serviceStr + serviceName;

		System.out.println("'executeResumableGetFile', serviceString: " + serviceString);

		HttpGet httpGet = new HttpGet(serviceString);
		HttpResponse response = executeGetFile(httpGet, saveFileName, listener, requestHeaders);

		return response;		
	}

	/**
	 * Same download path as executeResumableGetFile, but url is used as given, not prefixed with
	 * m_serviceStr; the version headers are still added.
	 */
	public HttpResponse executeGetFileFromUrl(String url, String saveFileName, ICloudProgressCounter listener, Header... requestHeaders)
	{
		System.out.println("'executeGetFileFromUrl', url: " + url);
		HttpGet httpGet = new HttpGet(url);
		HttpResponse response = executeGetFile(httpGet, saveFileName, listener, requestHeaders);

		return response;		
	}

	/**
	 * Executes httpGet and streams the body into saveFileName, overwriting that file. The returned
	 * status is rewritten to 204 for an empty or absent body, and to 503 if reading or writing
	 * fails. A 401 or 407 for which the shared context holds an auth state is returned as a new
	 * bodiless response; any other status, errors included, reaches the copy loop, so an error
	 * body is written to the file too.
	 */
	public HttpResponse executeGetFile(HttpGet httpGet, String saveFileName, ICloudProgressCounter listener, Header... requestHeaders)
	{
	    for(Header header: requestHeaders)
	    	httpGet.addHeader(header);
	    
	    httpGet = (HttpGet)addCommonHeaders(httpGet);

	    HttpResponse response = null;
		int nRetCode = E_HTTPCLIENT_OK;

	    try
	    {
			response = tryAndExecuteHttpCall(httpGet);
	    } 
	    catch (Exception ex) 
	    {
	    	System.out.println("Response failed. Is the 'Cloud server'on and running?");
	    	ex.printStackTrace(System.out);
			if (response == null)
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE, "Connection to cloud server failed.");
	    } 
	   
	    //Verify response
		int sc = response.getStatusLine().getStatusCode();
		AuthState authState = null;
		
		// 200 and 206 both count as success, so resumed partial downloads follow the same path as
		// full ones.
		if ((sc == HttpStatus.SC_OK) || (sc == HttpStatus.SC_PARTIAL_CONTENT))
		{
			nRetCode = E_HTTPCLIENT_OK;
		}
		else if (sc == HttpStatus.SC_UNAUTHORIZED)
		{
			// The auth state is non-null only if the shared context holds one for the target after
			// this exchange; a null state lets the 401 body flow into the file below.
			authState = (AuthState) m_localContext.getAttribute(HttpClientContext.TARGET_AUTH_STATE);
			System.out.println("UNAUTHORIZED");
			nRetCode = HttpStatus.SC_UNAUTHORIZED;
		}
		
		if (sc == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED)
		{
			authState = (AuthState) m_localContext.getAttribute(HttpClientContext.PROXY_AUTH_STATE);
			System.out.println("PROXY AUTHENTICATION REQUIRED");
			nRetCode = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
		}
		else
			nRetCode = sc;
		
		HttpEntity entity = null;

		// The entity is consumed before the new response is built so the pooled connection is
		// released; the original headers are not carried over.
		if (authState != null) 
		{
			entity = response.getEntity();

			try 
			{
				EntityUtils.consume(entity);
			} catch (IOException e) {}

			return new BasicHttpResponse(httpGet.getProtocolVersion(), nRetCode, "Connection to cloud server failed.");
		}

		entity = response.getEntity();
		
		if (entity != null)
		{
			FileOutputStream fileOut = null;
			InputStream instream = null;
			int nReadBytes = 0;
			// FileOutputStream truncates an existing file, so a resumed download here does not
			// append to bytes already on disk.
			File saveFile = new File(saveFileName);

			try
			{
				System.out.println("entity, getContentType(): "+entity.getContentType());
				entity.getContentLength();
				instream = entity.getContent();

				byte[] tmp = new byte[2048];
				fileOut = new FileOutputStream(saveFile);
				int l;
				int nCount = 0;
					
				while((l = instream.read(tmp)) > -1)
				{
					nReadBytes += l;
					nCount++;
					
					// Progress is reported every third read with the running total, e.g. after
					// three full 2048-byte reads the listener gets 6144. The count is of reads, so
					// short reads report smaller steps, and a null listener is simply skipped.
					if ( (listener != null) && (nCount % 3 == 0) )
						listener.downloaded(nReadBytes);

					fileOut.write(tmp, 0, l);
				}

				fileOut.flush();
				
				// A body that reads zero bytes is reported as 204, the same as having no entity at
				// all.
				if (nReadBytes == 0) 
				{
					//No content
					response.setStatusCode(HttpStatus.SC_NO_CONTENT);
				}
				else
					System.out.println("Total bytes read: " + nReadBytes);

				System.out.println("Done reading bytes");

			} 
			catch (Exception ex)
			{
				System.out.println("File or InputStream or FileOutputStream error");
				ex.printStackTrace(System.out);
				// The status code is changed in place, so the caller keeps the original headers
				// but sees 503; the file may be left partly written.
				response.setStatusCode(HttpStatus.SC_SERVICE_UNAVAILABLE);
			} 
			finally
			{
				try
				{
					if (instream != null)
						instream.close();
					if (fileOut != null)
						fileOut.close();
				} 
				catch (Exception exfl)
				{
					exfl.printStackTrace(System.out);
				}
			}
		}
		else
			response.setStatusCode(HttpStatus.SC_NO_CONTENT);
		
		return response;
	}

	/**
	 * Executes the GET like executeGetFile but returns the response with its entity unread. The
	 * caller must read and consume or close that entity, or the pooled connection stays leased.
	 * listener is not used here, and 401 or 407 with an auth state is replaced by a new bodiless
	 * response.
	 */
	public HttpResponse executeGetFileAsStream(String serviceName, ICloudProgressCounter listener, Header... requestHeaders)
	{
		int nRetCode = E_HTTPCLIENT_OK;
		
		String serviceString = m_serviceStr + serviceName;

		System.out.println("'executeResumableGetFile', serviceString: " + serviceString);

		HttpGet httpGet = new HttpGet(serviceString);
	    for(Header header: requestHeaders)
	    	httpGet.addHeader(header);
	    
	    httpGet = (HttpGet)addCommonHeaders(httpGet);
	    
	    HttpResponse response = null;
	    
	    try
	    {
			response = tryAndExecuteHttpCall(httpGet);
	    } 
	    catch (Exception ex) 
	    {
	    	System.out.println("Response failed. Is the 'Cloud server'on and running?");
	    	ex.printStackTrace(System.out);
			if (response == null)
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE, "Connection to cloud server failed.");
	    } 
	   
	    //Verify response
		int sc = response.getStatusLine().getStatusCode();
		AuthState authState = null;
		
		if ((sc == HttpStatus.SC_OK) || (sc == HttpStatus.SC_PARTIAL_CONTENT))
		{
			nRetCode = E_HTTPCLIENT_OK;
		}
		else if (sc == HttpStatus.SC_UNAUTHORIZED)
		{
			authState = (AuthState) m_localContext.getAttribute(HttpClientContext.TARGET_AUTH_STATE);
			System.out.println("UNAUTHORIZED");
			nRetCode = HttpStatus.SC_UNAUTHORIZED;
		}
		
		if (sc == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED)
		{
			authState = (AuthState) m_localContext.getAttribute(HttpClientContext.PROXY_AUTH_STATE);
			System.out.println("PROXY AUTHENTICATION REQUIRED");
			nRetCode = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
		}
		else
			nRetCode = sc;
		
		HttpEntity entity = null;

		if (authState != null) 
		{
			entity = response.getEntity();

			try 
			{
				EntityUtils.consume(entity);
			} catch (IOException e) {}

			return new BasicHttpResponse(httpGet.getProtocolVersion(), nRetCode, "Connection to cloud server failed.");
		}

		// The live entity is returned open; its stream is the only thing holding the connection.
		return response;
	}

	/**
	 * POSTs strSend as the request body to m_serviceStr plus serviceName. The response comes back
	 * with its body already consumed, like executeGetString, so only the status and headers are
	 * usable.
	 */
	public HttpResponse executePostString(String serviceName, 
			String strSend, Header... requestHeaders)
    {
        HttpPost httppost = new HttpPost(m_serviceStr + serviceName); 
	    for(Header header: requestHeaders)
	    	httppost.addHeader(header);
	    
	    httppost = (HttpPost)addCommonHeaders(httppost);

	    try 
        {
			// StringEntity(String) uses HttpClient's default text content type and charset;
			// characters outside that charset are not carried as sent.
			httppost.setEntity(new StringEntity(strSend));
        } 
	    catch (Exception ex) 
	    {
        	System.out.println("Could not set String entity");
       		// If the body cannot be built, nothing is sent and the caller gets a synthetic 204
       		// rather than an exception.
       		return new BasicHttpResponse(httppost.getProtocolVersion(), HttpStatus.SC_NO_CONTENT, "Could not set String entity.");
    	}	    

	    HttpResponse response = null;
	    try
	    {
			response = tryAndExecuteHttpCall(httppost);
	    } 
	    catch (Exception ex) 
	    {
        	System.out.println("Response failed. Is the 'Cloud server'on and running?");
        	ex.printStackTrace(System.out);
    		if (response == null)
    			response = new BasicHttpResponse(httppost.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE, "Connection to cloud server failed.");
	    } 
		finally
		{
			if (response != null)
			{
				HttpEntity entity = response.getEntity();
				try
				{
					if (entity != null)
						EntityUtils.consume(entity);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace(System.out);
				}
			}
		}

		return response;

    }

    /**
     * POSTs with no body, so the server gets only the URL and headers; the response body is
     * consumed before it is returned.
     */
    public HttpResponse executePostCommand(String serviceName, Header... requestHeaders)
    {
        HttpPost httppost = new HttpPost(m_serviceStr + serviceName); 
	    for(Header header: requestHeaders)
	    	httppost.addHeader(header);
	    
	    httppost = (HttpPost)addCommonHeaders(httppost);

	    HttpResponse response = null;
	    try
	    {
			response = tryAndExecuteHttpCall(httppost);
	    } 
	    catch (Exception ex) 
	    {
	    	System.out.println("Response failed. Is the 'Cloud server'on and running?");
	    	ex.printStackTrace(System.out);
			if (response == null)
				response = new BasicHttpResponse(httppost.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE, "Connection to cloud server failed.");
	    } 
		finally
		{
			if (response != null)
			{
				HttpEntity entity = response.getEntity();
				try
				{
					if (entity != null)
						EntityUtils.consume(entity);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace(System.out);
				}
			}
		}

		return response;		
    }

	/**
	 * Uploads fileName starting at bytesOffset, with an MD5 checksum header and progress reports
	 * to listener. A missing file returns a synthetic 400 without any request being sent. The
	 * response body is consumed before return, like the other POST methods.
	 */
	public HttpResponse executePostFileStream(String serviceName, String fileName, 
			long bytesOffset, ICloudProgressCounter listener, Header... requestHeaders)
	{
		int nRetCode = E_HTTPCLIENT_OK;

		String serviceString = m_serviceStr + serviceName;

		System.out.println("'executePostFileStream', serviceString: " + serviceString);

		HttpPost httppost = new HttpPost(serviceString);
		File file = new File(fileName);

		if (file != null && file.exists())
		{
			// The entity opens its file stream immediately (initStream true) and sends file length
			// minus bytesOffset bytes, e.g. a 10,000-byte file with offset 4,000 sends 6,000.
			InputStreamEntityWithProgressBar entity = new InputStreamEntityWithProgressBar(file, bytesOffset, "binary/octed-stream", listener, true);
		    for(Header header: requestHeaders)
		    	httppost.addHeader(header);
		    
		    httppost = (HttpPost)addCommonHeaders(httppost);
			// The checksum is computed over the whole file, not only the part after bytesOffset,
			// and the header is added after the common headers.
			httppost.addHeader(HEADER_CHECKSUM, entity.getMd5Hash());
			httppost.setEntity(entity);
			
			HttpResponse response = null;
			try
			{
				System.out.println("HttpClientTools.executePostFileStream(), executing http post!");
				response = tryAndExecuteHttpCall(httppost);
			} 
			catch (Exception ex) 
			{
				System.out.println("Response failed. Is the 'Cloud server'on and running?");
				ex.printStackTrace(System.out);
				if (response == null)
					response = new BasicHttpResponse(httppost.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE, "Connection to cloud server failed.");
			} 
			finally
			{
				if (response != null)
				{
					HttpEntity entityresponse = response.getEntity();
					try
					{
						if (entityresponse != null)
							EntityUtils.consume(entityresponse);
					} 
					catch (IOException ioe) 
					{
						ioe.printStackTrace(System.out);
					}
				}
			}

			return response;
		}
		else
		{
			System.out.println("Can not find file: " + fileName);
			// 400 is used for a missing file here, while executePostXMLFile answers the same case
			// with 422.
			return new BasicHttpResponse(httppost.getProtocolVersion(), HttpStatus.SC_BAD_REQUEST, "The uploadable file was not found.");
		}
	}

	/**
	 * POSTs the whole file as a FileEntity, with no offset and no progress reports. A missing file
	 * returns a synthetic 422, and the response body is consumed before return.
	 */
	public HttpResponse executePostXMLFile(String serviceName, String fileName, Header... requestHeaders)
	{
	    HttpPost httppost = new HttpPost(m_serviceStr + serviceName); 
	    for(Header header: requestHeaders)
	    	httppost.addHeader(header);
	    
	    httppost = (HttpPost)addCommonHeaders(httppost);

	    File file = new File(fileName);
	    
	    if (file!=null && file.exists())
	    {
	        FileEntity entity = new FileEntity(file, "binary/octed-stream");
	        httppost.setEntity(entity);
	        
			HttpResponse response = null;
		    try
		    {
				response = tryAndExecuteHttpCall(httppost);
		    } 
		    catch (Exception ex) 
		    {
		    	System.out.println("Response failed. Is the 'Cloud server'on and running?");
		    	ex.printStackTrace(System.out);
				if (response == null)
					response = new BasicHttpResponse(httppost.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE, "Connection to cloud server failed.");
		    } 
			finally
			{
				if (response != null)
				{
					HttpEntity entityresponse = response.getEntity();
					try
					{
						if (entityresponse != null)
							EntityUtils.consume(entityresponse);
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace(System.out);
					}
				}
			}
			
			return response;
	    }
	    else
	    {
	    	System.out.println("Can not find file: " + fileName);
	    	// The file name is echoed in the reason phrase so the caller can see which path
	    	// failed.
	    	return new BasicHttpResponse(httppost.getProtocolVersion(), HttpStatus.SC_UNPROCESSABLE_ENTITY, "Can not find file: " + fileName);
	    }
	}

	/**
	 * Older variant of executeGetFile: only 200 counts as success, there is no progress listener,
	 * and an exception during execute returns a new 503 directly.
	 */
	@Deprecated
	public HttpResponse executeGetXMLFile(String serviceName, String saveFileName, Header... requestHeaders)
	{
	    HttpGet httpget = new HttpGet(m_serviceStr + serviceName); 
	    for(Header header: requestHeaders)
	    	httpget.addHeader(header);
	    
	    httpget = (HttpGet)addCommonHeaders(httpget);
	    
	    HttpResponse response = null;
	    try
	    {
			response = tryAndExecuteHttpCall(httpget);
	    } 
	    catch (Exception ex) 
	    {
	    	System.out.println("Response failed. Is the 'Cloud server'on and running?");
	    	ex.printStackTrace(System.out);
	    	// Unlike the other methods, this returns immediately instead of setting a fallback
	    	// response in the catch block.
	    	return new BasicHttpResponse(httpget.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE, "Connection to cloud failed");
	    } 
	   
	    //Verify response
		int sc = response.getStatusLine().getStatusCode();
		AuthState authState = null;
		int nRetCode = E_HTTPCLIENT_OK;
		
		// 206 is not treated specially here, so a partial response falls to the generic branch and
		// is still written to the file.
		if (sc == HttpStatus.SC_OK)
		{
			nRetCode = E_HTTPCLIENT_OK;
		}
		else if (sc == HttpStatus.SC_UNAUTHORIZED)
		{
			authState = (AuthState) m_localContext.getAttribute(HttpClientContext.TARGET_AUTH_STATE);
			System.out.println("UNAUTHORIZED");
			nRetCode = HttpStatus.SC_UNAUTHORIZED;
		}
		
		if (sc == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED)
		{
			authState = (AuthState) m_localContext.getAttribute(HttpClientContext.PROXY_AUTH_STATE);
			System.out.println("PROXY AUTHENTICATION REQUIRED");
			nRetCode = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
		}
		else
			nRetCode = sc;
		
		HttpEntity entity = null;

		if (authState != null) 
		{
			entity = response.getEntity();
			try 
			{
				EntityUtils.consume(entity);
			} catch (IOException e) {}

			return new BasicHttpResponse(httpget.getProtocolVersion(), nRetCode, "Response entity was not available due to authentication state problem.");
		}

		entity = response.getEntity();
		
		if (entity != null)
		{
			FileOutputStream fileOut = null;
			InputStream instream = null;
			int nReadBytes = 0;
			File saveFile = new File(saveFileName);

			try
			{
				instream = entity.getContent();
					
				entity.getContentLength();

				byte[] tmp = new byte[2048];
				fileOut = new FileOutputStream(saveFile);
				int l;
				int nCount = 0;
					
				while((l = instream.read(tmp)) != -1)
				{
					nReadBytes += l;
					nCount++;

					fileOut.write(tmp, 0, l);
				}

				fileOut.flush();
					
				fileOut.close();
				instream.close();
					
				if (nReadBytes == 0) 
				{
					//No content
					response.setStatusCode(HttpStatus.SC_NO_CONTENT);
				}

				// Both streams are already closed above on this success path; the catch block
				// closes them only when the copy fails.
				return response;
					
			}
			catch (Exception ex)
			{
				System.out.println("File or InputStream or FileOutputStream error");
				try
				{
					if (fileOut != null)
						fileOut.close();
					if (instream != null)
						instream.close();
				} 
				catch (Exception exfl)
				{
					exfl.printStackTrace(System.out);
				}
		
				// On a copy failure the original response is dropped and a fresh 503 is returned,
				// so its headers are lost.
				return new BasicHttpResponse(httpget.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE, "File or InputStream or FileOutputStream error");
			}
		}
		else
			response.setStatusCode(HttpStatus.SC_NO_CONTENT);
		
		return response;
	}

	/**
	 * Request entity that sends a file from bytesOffset to its end and reports the running byte
	 * count to listener. It may hold an already open stream from construction, and it reopens the
	 * file when that stream has been used up. That reopening is what lets tryAndExecuteHttpCall
	 * send the same POST again.
	 */
	private class InputStreamEntityWithProgressBar extends AbstractHttpEntity implements Cloneable
	{
	    protected final File file;
	    private final ICloudProgressCounter listener;
	    private final long bytesOffset;
	    /**
	     * Running total across writeTo calls. It is never reset, so a repeated send keeps counting
	     * from the previous total.
	     */
	    private int transferredBytes;
	    private InputStream inStream = null;
	    
	    public InputStreamEntityWithProgressBar(final File file, final long bytesOffset, final String contentType, final ICloudProgressCounter listener, boolean initStream) 
	    { 
	       super();
		   if (file == null || !file.exists()) 
		   {
		       throw new IllegalArgumentException("File must exist.");
		   }
		       
		   this.file = file;
		   
		   // With initStream false, the stream is opened lazily by writeTo or a fresh one by
		   // getContent; a FileNotFoundException here is only printed and leaves inStream null.
		   if (initStream)
		   {
			   try 
			   {
				   this.inStream = new BufferedInputStream(new FileInputStream(file));
			   } 
			   catch (FileNotFoundException e) 
			   {
				   e.printStackTrace(System.out);
			   }
		   }
	       this.bytesOffset = bytesOffset;
	       this.listener = listener;
	       this.transferredBytes = 0;
	       
	       setContentType(contentType);
		}
	 
	    /**
	     * Reports true because writeTo can reopen the file after a previous send has closed and
	     * cleared inStream.
	     */
	    public boolean isRepeatable() 
	    {
	         return true;
	    }

	    @Override
	    public long getContentLength() 
	    {
	         // Length of the part that is sent, e.g. a 5,000-byte file with offset 1,000 gives
	         // 4,000. It must match what writeTo writes, because the framing of the request
	         // depends on it.
	         return this.file.length() - this.bytesOffset;
	    }
	 
	    @Override
	    public InputStream getContent() throws IOException 
	    {
	    	// Returns the shared open stream when there is one, without skipping bytesOffset;
	    	// otherwise it opens a new stream from the start of the file.
	    	if (this.inStream != null)
	    		 return this.inStream;
	    	
	    	return new BufferedInputStream(new FileInputStream(this.file));
	    }
	 
	    /**
	     * Returns the checksum from FileTools for the whole file, or the initial value if
	     * computing it throws; the exception is printed, not rethrown.
	     */
	    public String getMd5Hash()
	    {
	    	String md5Hash = "";

			try 
			{
				md5Hash = FileTools.getMD5Checksum(file);
			} 
			catch (Exception e) 
			{
				e.printStackTrace(System.out);
			}
			
			return md5Hash;
	    }

	    @Override
	    public void writeTo(final OutputStream outstream) throws IOException 
	    {
	         if (outstream==null) {
	             throw new IllegalArgumentException("Output stream may not be null");
	         }
	    	 
	         if (inStream == null)
	        	 inStream = new BufferedInputStream(new FileInputStream(this.file));
	         
	         System.out.println("Initialized stream for file: " + this.file);
	         
	         try 
	         {
	             int l;
	             byte[] tmp = new byte[4096];
	           
				 // skip may move past fewer bytes than asked, and the logged actual count is the
				 // only sign of that; the read loop starts wherever the stream ends up.
				 long skipped = inStream.skip(bytesOffset);
				 System.out.println("'InputStreamEntityWithProgressBar', bytesOffset: " + bytesOffset + ", actual skipped: " + skipped);
	             
				 while ((l = inStream.read(tmp)) != -1) 
	             {
					outstream.write(tmp, 0, l);
	
					transferredBytes += l;
	
					//Reports progress to the GUI whenever the transferred amount is a multiple of 320 kB
					if ( (transferredBytes % (320*1024) == 0) )
					{
						// With full 4096-byte reads the total first hits a multiple of 327,680
						// after 80 reads, so the listener gets 327680, then 655360 after 160
						// reads, and so on.
						this.listener.transferred(transferredBytes);
						System.out.println("Transferred partion of file: " + transferredBytes);
					}
	             }

	             System.out.println("InputStreamEntityWithProgressBar: Flushing output stream, transferredBytes: " + transferredBytes);
	             outstream.flush();
	         } 
	         finally 
	         {
		    	 System.out.println("InputStreamEntityWithProgressBar: Closing streams");
	        	 // Both streams are closed even if the copy throws, and clearing inStream below
	        	 // makes the next writeTo open the file again from the start.
	        	 outstream.close();
	        	 inStream.close();
	        	 inStream = null;
		    	 System.out.println("InputStreamEntityWithProgressBar: Input and output streams closed.");
	         }
	    }	    
	    
	    /**
	     * False tells HttpClient the content comes from a file that can be read again, matching
	     * isRepeatable.
	     */
	    public boolean isStreaming() 
	    {
	         return false;
	    }
	 
	    @Override
	    public Object clone() throws CloneNotSupportedException
	    {
	        return super.clone();
	    }
	} 

	/**
	 * Reads a header through getHeader and converts it with Boolean.parseBoolean, so only "true"
	 * in any letter case gives true; a missing header or any other text gives false.
	 */
	public boolean getBooleanHeader(HttpResponse request, String searchName) 
	{
		boolean booleanHeader = false;

		String stringHeader = getHeader(request, searchName);

		try
		{
			booleanHeader = Boolean.parseBoolean(stringHeader);
		} 
		catch (NumberFormatException nfe)
		{		
			nfe.printStackTrace(System.out);
			booleanHeader = false;
		}
		
		return booleanHeader;
	}

	/**
	 * Reads a header through getHeader and parses it as an int. A value that is not a valid int,
	 * such as "abc" or one beyond the int range, is caught, printed, and yields 0.
	 */
	public int getIntHeader(HttpResponse request, String searchName) 
	{
		int intHeader = 0;
		String stringHeader = getHeader(request, searchName);

		try
		{
			intHeader = stringHeader != "" ? Integer.parseInt(stringHeader) : 0;
		} 
		catch (NumberFormatException nfe)
		{		
			nfe.printStackTrace(System.out);
			intHeader = 0;
		}
		
		return intHeader;
	}

	/**
	 * Same as getIntHeader but parses a long, so sizes above the int range are kept; text that
	 * does not parse yields 0.
	 */
	public long getLongHeader(HttpResponse request, String searchName) 
	{
		long longHeader = 0;

		String stringHeader = getHeader(request, searchName);
		try
		{
			longHeader = stringHeader != "" ? Long.parseLong(stringHeader) : 0;
		} 
		catch (NumberFormatException nfe)
		{		
			nfe.printStackTrace(System.out);
			longHeader = 0;
		}
			
		return longHeader;
	}

	/**
	 * Scans every header of the response, comparing names without regard to case. If several
	 * headers match, the value of the last one is returned; when none match, the initial value is
	 * returned unchanged. Each match is also printed.
	 */
	public static String getHeader(HttpResponse request, String searchName) {
		String headerValue = "";
		String headerName = "";
		
		Header[] headers = request.getAllHeaders();
		
	    for (Header header: headers)
	    {
	    	headerName = header.getName();
	        if ( headerName.equalsIgnoreCase(searchName) )
	        {
	        	headerValue = header.getValue();
	        	System.out.println("Request header Name: '" + headerName + "' and Value: '" + headerValue + "'");
	        }
	    }

	    return headerValue;
	}
	
	/**
	 * Adds both version headers to the request and returns the same object it was given, which is
	 * why callers can cast the result back to HttpGet or HttpPost. Calling it twice on one request
	 * adds the headers twice.
	 */
	public HttpRequestBase addCommonHeaders(HttpRequestBase method)
	{
		//Protocol related stuff
		method.addHeader(HttpClientTools.HEADER_RX_VERSION, m_rx_version);
		method.addHeader(HttpClientTools.HEADER_RX_VERSION_NUMBER, m_rx_version_number);

		return method;
	}
	
	
	/**
	 * Executes the request with the shared client and context, and repeats it while the status is
	 * 408, 502, 503 or 504, for at most HTTP_REQUEST_ATTEMPTS calls in total. It returns the last
	 * response, whatever its status, and lets I/O exceptions propagate to the caller.
	 */
	private HttpResponse tryAndExecuteHttpCall(HttpRequestBase httpRequest) throws ClientProtocolException, IOException
	{
		HttpResponse response = null;
		int responseStatus = 0;
		int attempt = 1;
		
		do
		{
			// Before each repeat the previous response body is consumed to free its pooled
			// connection, then the thread sleeps HTTP_REQUEST_RETRY_DELAY; an interruption is
			// printed and the retry still goes ahead.
			if(attempt > 1) 
			{
				try 
				{
					System.out.println("Http request " + httpRequest.getURI() + " failed, trying again. Attempt " + attempt);
					EntityUtils.consume(response.getEntity());
					Thread.sleep(HTTP_REQUEST_RETRY_DELAY);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace(System.out);
				}
			}
			
			response = m_httpclient.execute(httpRequest,m_localContext);
			responseStatus = response.getStatusLine().getStatusCode();
			attempt++;
		}
		// Trace with a server that keeps answering 503: calls are made with attempt 1 to 5,
		// attempt becomes 6 after the fifth call, the condition fails, and that fifth 503 response
		// is returned.
		while ((responseStatus == HttpStatus.SC_REQUEST_TIMEOUT ||
				responseStatus == HttpStatus.SC_BAD_GATEWAY ||
				responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE ||
				responseStatus == HttpStatus.SC_GATEWAY_TIMEOUT) 
				&&
				(attempt <= HTTP_REQUEST_ATTEMPTS));
		
		return response;
	}
}
