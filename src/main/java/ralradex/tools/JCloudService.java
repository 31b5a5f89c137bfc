/*
 * Wraps the jclouds blob store API for the Cloud Files UK provider to upload, download, delete,
 * list and inspect byte payloads in named containers, and to create containers. The constructor
 * writes proxy and provider settings into the JVM system properties and builds a BlobStoreContext
 * in m_context. getCloudFileContext rebuilds that context whenever m_context is null. Operations
 * fetch the context through getCloudFileContext, do their work, then normally close it and set
 * m_context to null, so the next call opens a fresh connection. Most failures are printed to
 * standard output and turned into a null return or status 400 rather than thrown.
 */
package ralradex.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.BlobStoreContextFactory;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.PageSet;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.cloudfiles.CloudFilesClient;
import org.jclouds.io.Payload;

public class JCloudService {
	/**
	 * Shared connection state, built by the constructor or lazily by getCloudFileContext.
	 * Operations set it back to null after closing it, and that null is what triggers the next
	 * rebuild.
	 */
	private BlobStoreContext	m_context;

	// Constructor
	public JCloudService(String proxyAddress, int proxyPort) {
		m_context = null;
		if (m_context == null) {
			// System.getProperties() returns the live JVM property set, so the puts below change
			// proxy and provider settings for the whole process, not just for this context.
			Properties overrides = System.getProperties();

			// A port of zero or less leaves any proxy properties already in the system set
			// untouched.
			if (proxyPort > 0) {
				overrides.put("proxySet","true");
				overrides.put("proxyPort", Integer.toString(proxyPort));
				overrides.put("proxyHost", proxyAddress);
			}

			System.out.println("'JCloudService': **************Possible proxy set: "+overrides.getProperty("proxyHost"));
			
			// The endpoint can be overridden with the rx.cloudEndpoint system property; otherwise
			// the built-in default is used.
			overrides.setProperty("cloudfiles-uk.endpoint",overrides.getProperty("rx.cloudEndpoint","https://lon.auth.api.rackspacecloud.com"));
			overrides.setProperty("cloudfiles-uk.identity","YOUR_RACKSPACE_USERNAME");
			overrides.setProperty("cloudfiles-uk.credential","YOUR_RACKSPACE_API_KEY");

			// The same "cloudfiles-uk" id keys both the factory lookup and the properties set
			// above.
			m_context = new BlobStoreContextFactory().createContext("cloudfiles-uk", overrides);
			if ( m_context == null) {
      			System.out.println("'createContainer': (JC) Could not get context for rackspace (UK) using 'cloudfiles-uk endpoint'");
    		}
		}
	}

	
	/**
	 * Returns a random version 4 UUID; in this class it only feeds a log line in getCfInfo.
	 */
	public static final UUID generateUUID() {
		return UUID.randomUUID();
	}
	
	
	public BlobStoreContext getCloudFileContext() {
		// Repeats the constructor's provider setup but not its proxy step. Proxy properties the
		// constructor wrote are still in the system set, so they still apply.
		if (m_context == null) {	//In case of need to reset/reinitialize the context/api
			Properties overrides = System.getProperties();
			
			System.out.println("**************Possible proxy set: "+overrides.getProperty("proxyHost"));
				
			overrides.setProperty("cloudfiles-uk.endpoint",overrides.getProperty("rx.cloudEndpoint","https://lon.auth.api.rackspacecloud.com"));
			overrides.setProperty("cloudfiles-uk.identity","YOUR_RACKSPACE_USERNAME");
			overrides.setProperty("cloudfiles-uk.credential","YOUR_RACKSPACE_API_KEY");

			m_context = new BlobStoreContextFactory().createContext("cloudfiles-uk", overrides);
			
			if ( m_context == null) {
      			System.out.println("'createContainer': (JC) Could not get context for rackspace (UK) using 'cloudfiles-uk.endpoint'");
    		}
		}
		return m_context;
	}
	
	
	/**
	 * The context is closed afterwards.
	 */
	public String getCfInfo() {
		System.out.println("Opening Cloud Files connection");
		System.out.println( "UUID: "+generateUUID());
		BlobStore blobStore = getCloudFileContext().getBlobStore();

		// Lists the account's containers. The PageSet's toString is both logged and returned, and
		// it is taken after the context is closed.
		PageSet<? extends StorageMetadata> testList = blobStore.list();
		System.out.println(testList.toString());
		// Closing here means the next call reconnects through getCloudFileContext.
		m_context.close();
		m_context = null;
		return( testList.toString());
	}
	
	
	/**
	 * Uploads the bytes as fileName into the container, which is "rmctest" when containerInDB is
	 * null, and enables CDN on that container. It returns the CDN host name, not the stored file
	 * name. It returns null when the context is missing, the upload fails or the CDN step fails.
	 */
	public String putCloudFile( byte [] uploadFile, String containerInDB, String fileName) {
		String container = "rmctest";
		String cloudFileName = null;
		
		if ( containerInDB != null)
			container = containerInDB;

		cloudFileName = fileName;
		BlobStoreContext context = getCloudFileContext();
		if (context == null) {
			System.out.println("'putCloudFile': (JC) Cloud context null");
			return null;
		}

		CloudFilesClient rackspaceClient = null;

		try {
			System.out.println("'putCloudFile': Storing file to Cloud Files in container: " +container);
			
			// If the context is not a Cloud Files one, the cast throws ClassCastException, which
			// the outer catch handles.
			rackspaceClient = CloudFilesClient.class.cast(m_context.getProviderSpecificContext().getApi());
		 	if ( rackspaceClient == null) {
		 		System.out.println("'putCloudFile': (JC) Cloud client null");
		 	}
		 	System.out.println("'putCloudFile': Cloud Client OK");

			System.out.println("'putCloudFile': Container name " +container);

			try {
				InputStream inputStream = new ByteArrayInputStream(uploadFile);
				m_context.createInputStreamMap(container).put(cloudFileName, inputStream);
			} catch (Exception ex) {
			  	System.out.println("'putCloudFile': (JC) Exception. Connection refused? Could not upload file!");
 			  	ex.printStackTrace();
 			  	// An upload failure closes the context here and returns at once, skipping the CDN
 			  	// step.
 			  	context.close();
			  	m_context = null;
 			  	uploadFile = null;
 			  	return null;	
 			}

			URI cdnURI =null;
			// When the client is null, cdnURI stays null. The next line then throws
			// NullPointerException, and the outer catch turns that into a null result.
			if ( rackspaceClient != null) {
				cdnURI = rackspaceClient.enableCDN(container);
                System.out.println("'putCloudFile': URI: " +cdnURI.getHost()+ " Path: "+cdnURI.getPath());
			}
			cloudFileName = cdnURI.getHost();
 			uploadFile = null;
		} 
		catch (Exception ex) {
			System.out.println("'putCloudFile': (JC)Container check FAILED? <= No connection?");
 			ex.printStackTrace();
			cloudFileName = null;
			uploadFile = null;
		} finally {
			uploadFile = null;
		}

		context.close();
		m_context = null;
		return( cloudFileName);
	}
	
	
	/**
	 * Downloads one blob and returns its bytes, or null when the context is missing or a lookup or
	 * read fails. A missing blob makes getBlob return null, so getPayload throws and the inner
	 * catch leaves the array null.
	 */
	public byte[] getCloudFile(String containerInDB, String cloudFileName) {
		byte [] array = null;
		String container = "rmctest";

		if ( containerInDB != null)
			container = containerInDB;


		BlobStoreContext context = getCloudFileContext();
		if (context == null) {
			System.out.println("'getCloudFile': (JC) Cloud context null");
			return null;
		}

		try {
			System.out.println("Downloading a cloud file: " +cloudFileName+" in container: "+container);

			System.out.println("'getCloudFile': Container name " +container);
				
			try {
				BlobStore blobSt = context.getBlobStore();
				Blob blob = blobSt.getBlob(container,cloudFileName);
				Payload pay = blob.getPayload();
		        ByteArrayOutputStream out = new ByteArrayOutputStream();
		        // The payload is copied fully into memory, so the blob's size is bounded by the
		        // heap.
		        pay.writeTo(out);
		       	int nSize = out.size();
		       	System.out.println("'getCloudFile': File size: "+Integer.toString(nSize)+" bytes");
		       	array = new byte[nSize];
		       	array = out.toByteArray();
 			} catch (Exception ex) {
 			  	System.out.println("'getCloudFile': (JC) Could not find file? <= Connection refused? ");
 			  	ex.printStackTrace();
 			}
		} catch (Exception ex) {
            System.out.println("'getCloudFile': (JC)API or BLOB  exception! JRE used?");
            ex.printStackTrace();
        }
		
        // Reached after a caught download failure too, so the context is closed on those paths as
        // well.
        context.close();
        m_context = null;
        
        return( array);
	}

	
	/**
	 * Deletes fileName plus suffix from the container and returns 200. It returns 400 when the
	 * context or client is null, the container is missing or the existence check throws. suffix
	 * must not be null, because isEmpty is called on it. For example, fileName "a" with suffix
	 * ".zip" removes the blob "a.zip".
	 */
	public int deleteCloudFile(String containerInDB, String fileName, String suffix ) {
		String container = "rmctest";
		int nResult = 200;
		CloudFilesClient rackspaceClient = null;

		if ( containerInDB != null)
			container = containerInDB;

		String cloudFileName = fileName;
		
		if ( suffix.isEmpty() == false)
			cloudFileName += suffix;			

		BlobStoreContext context = getCloudFileContext();
		if (context == null) {
			System.out.println("'deleteCloudFile': (JC) Cloud context null");
			nResult = 400;
			m_context = null;
			return(nResult);
		}

		try {
			System.out.println("'deleteCloudFile': Deleting a file from container: " +container);
			// A null client sets 400 here; containerExists then throws, and the outer catch also
			// yields 400.
			rackspaceClient = CloudFilesClient.class.cast(m_context.getProviderSpecificContext().getApi());
		 	if ( rackspaceClient == null) {
		 		System.out.println("'deleteCloudFile': (JC) Cloud client null");
				nResult = 400;
		 	}
		 	System.out.println("'deleteCloudFile': Cloud Client OK");
			boolean bExists = rackspaceClient.containerExists(container);
			
			System.out.println("'deleteCloudFile': Container check OK.");

			if ( bExists == true) {
				System.out.println("'deleteCloudFile': Container name " +container);

				try {
					// A failure here is only logged, so the method still returns 200.
					m_context.getBlobStore().removeBlob(container, cloudFileName);		
                    
				} catch (Exception ex) {
					System.out.println("'deleteCloudFile': (JC) Delete failed. <= Connection refused?");
				}
			}
			else {
 			  	System.out.println("'deleteCloudFile': (JC) Container does not exist");
				nResult = 400;
			}
		} catch (Exception ex) {
			System.out.println("'deleteCloudFile': (JC) Container check FAILED. <= Connection refused?");
 			cloudFileName = null;
			nResult = 400;
		}   
		 
		context.close();
		m_context = null;
		return( nResult);
	}
	
	/**
	 * Returns 200 when the container (default "rmctest") exists. It returns 400 when the container
	 * is absent, when the context or client is null, or when the check throws.
	 */
	public int checkCloudContainer( String containerInDB) {
		String container = "rmctest";
		int nResult = 200;
		CloudFilesClient rackspaceClient = null;

		if ( containerInDB != null)
			container = containerInDB;
		
		BlobStoreContext context = getCloudFileContext();
		if (context == null) {
			System.out.println("'checkCloudContainer': (JC) Cloud context null");
			nResult = 400;
			return(nResult);
		}

		try {
			rackspaceClient = CloudFilesClient.class.cast(m_context.getProviderSpecificContext().getApi());
		 	// A null client returns here, and this branch closes the context itself.
		 	if ( rackspaceClient == null) {
		 		System.out.println("'checkCloudContent': (JC) Cloud client null");
				nResult = 400;
				context.close();
		 		m_context = null;
				return(nResult);
		 	}
		 	System.out.println("'checkCloudContent': rackspace Client OK");
			boolean bExists = rackspaceClient.containerExists(container);
			
			if ( bExists == false) {
				nResult = 400;
				System.out.println("'checkCloudContent': No container found!");
			}
			else
				System.out.println("'checkCloudContent': Container check OK.");
			
			
		} catch (Exception ex) {
			System.out.println("'checkCloudContent': (JC) Container check FAILED. <= Connection refused?");
 			ex.printStackTrace();
 			nResult = 400;
		}

		context.close();
		m_context = null;
		return( nResult);
	}

	/**
	 * It only prints the blob's user metadata.
	 */
	public void getCloudFileMetadata( String cloudFileName, String containerInDB) {
		String container = "rmctest";
		if ( containerInDB != null)
			container = containerInDB;

		try {
			// A missing blob gives null from getBlob, so getMetadata throws and only the catch's
			// message is printed.
			Blob blob = getCloudFileContext().getBlobStore().getBlob(container,cloudFileName);
			Map<String, String> userMetadataOut = blob.getMetadata().getUserMetadata();
			System.out.println("'getCloudFile': (JC) "+userMetadataOut.toString());        
		} catch (Exception ex) {
			System.out.println("'getCloudFile': (JC)\tCould not file/container");
		}
		// The context opened by getCloudFileContext above is closed even when the lookup failed.
		m_context.close();
		m_context = null;
	}

	/**
	 * Creates a container named by the decimal form of kkId (for example, 42 gives "42") unless it
	 * already exists. It returns 200 when the container is created or already exists, 400 when the
	 * check or creation throws, and 1 when the client cast yields null.
	 */
	public int createContainer( int kkId) {
		int nResult = 200;

		String cloudContainer = Integer.toString( kkId);
		BlobStoreContext context = getCloudFileContext();
		if (context == null) {
			System.out.println("'createContainer': (JC) Could not start creating a container because context=null");
			nResult = 400;
		}
		
		boolean bConnection = true;
		
		try {
			System.out.println("'createContainer': (JC) Create a container for ID '" +Integer.toString(kkId));
			
			CloudFilesClient rackspaceClient = CloudFilesClient.class.cast(m_context.getProviderSpecificContext().getApi());
		 	if ( rackspaceClient == null) {
		 		System.out.println("'putCloudFile': (JC) rackspace File client null");
				return( 1);
		 	}
		 	System.out.println("'putCloudFile': Cloud Client OK");
			boolean bExists = rackspaceClient.containerExists(cloudContainer);
			
			if ( bExists == false) {
	            BlobStore blobStore = m_context.getBlobStore();
	            // A null location lets jclouds use the provider's default location.
	            blobStore.createContainerInLocation(null, cloudContainer);
			}
			else {
 			  	System.out.println("'createContainer': (JC) container already exits.");
			}
		} catch (Exception ex) {
			System.out.println("'createContainer': (JC) FAILED. <= Connection fault?");
  			nResult = 400;
		}

		context.close();
		m_context = null;
		return( nResult);
	}
	

	/**
	 * Command-line check: downloads one fixed blob from container "6" and writes it to a local
	 * file of the same name.
	 */
	public static void main(String args[]){

		// Proxy port and host come from the rx.cloudProxyPort and rx.cloudProxyHost system
		// properties, with built-in defaults. A port of 0 or less skips the proxy settings in the
		// constructor.
		int proxyPort = Integer.getInteger("rx.cloudProxyPort", 8080);
		String proxyHost = System.getProperty("rx.cloudProxyHost", "192.168.0.44");

		JCloudService cserv = new JCloudService( proxyHost, proxyPort);

		String container = "6";
		String filename = "582d4030-9d50-4269-a392-c94e74dd50d1_20120130_143215195.zip";

		try {
			byte[] bytes;
			bytes = cserv.getCloudFile( container, filename);
		     
			// A null result covers a missing context, a missing blob and a failed read alike.
			if ( bytes != null) {
				System.out.println( "get OK");
				try {
					FileTools.writeByteArr( filename, bytes, false);
			    }
			    catch (Exception e) {
			    	System.out.println( "Write FAILED");
			    }
			}
			else
				System.out.println( "Get FAILED");
		     
		    }
		    catch ( Exception ex) {
		    	System.out.println( "File GET FAILED");
		    }
	}



}
