/*
 * Fetches a new APK over HTTPS from the configured host, resumes a partial file with a Range
 * header and checks the result against the expected hash. download builds one HttpClient the first
 * time it runs and reuses it on later calls. It names the file after the expected hash, writes or
 * appends the response body, and hashes the whole file. On a match it records the hash as the last
 * download and deletes other APK files; on a mismatch it deletes the file, so the next call starts
 * at byte zero. All errors are logged or ignored instead of thrown, and isStarted is set to false
 * when each attempt ends.
 */
package com.torveria.android;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class DownloadHandler {
		
	private Context context;
	private HttpClient httpclient;
	private HashHandler hashHandler;
	private Configuration configuration;
	protected boolean isStarted;
	
	
	public DownloadHandler(Context context, HashHandler hashHandler, Configuration configuration) {
		super();
		this.context = context;
		this.hashHandler = hashHandler;
		this.configuration = configuration;
	}

	protected void download(String newHash) {
		try {
			// The timeouts are set in seconds and converted to milliseconds, so 30 becomes 30000.
			if (httpclient == null) {
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, configuration.getConnectionTimeoutInSeconds() * 1000);
				HttpConnectionParams.setSoTimeout(params, configuration.getHttpSocketTimeoutInSeconds() * 1000);
			
		        SchemeRegistry schemeRegistry = new SchemeRegistry();
		        
		        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		        
		        // Only the https scheme is registered, on the configured port.
		        schemeRegistry.register(new Scheme("https", sslSocketFactory, configuration.getHttpPort()));	
		        httpclient = new DefaultHttpClient(new SingleClientConnManager(params, schemeRegistry), params);
			}
			
			StringBuilder uri = new StringBuilder();
	        // Each query value is URL-encoded as UTF-8; the pid is an int and is appended as it
	        // is.
	        uri.append("https://" + configuration.getHttpHost() + ":" + configuration.getHttpPort() + "/download?");
	        uri.append("package=" + URLEncoder.encode(configuration.getPackageName(), "UTF-8"));
	        uri.append("&api_key=" + URLEncoder.encode(configuration.getApiKey(), "UTF-8"));
	        uri.append("&hash=" + URLEncoder.encode(hashHandler.getCurrentInstalledApkHash(), "UTF-8"));
	        uri.append("&pid=" + android.os.Process.myPid());
	        uri.append("&deviceId=" + URLEncoder.encode(configuration.getDeviceId(), "UTF-8"));
	        uri.append("&plVersion=" + URLEncoder.encode(configuration.getPushLinkVersion(), "UTF-8"));
	        uri.append("&androidId=" + URLEncoder.encode(configuration.getAndroidId(), "UTF-8"));
	        uri.append("&lastDownloadHash=" + URLEncoder.encode(hashHandler.getLastDownloadHash(), "UTF-8"));
	        HttpGet httpget = new HttpGet(uri.toString());
	        
	        Log.e("PUSHLINK", "Trying to download the APK...");
	        
	        // Naming the file after the expected hash keeps a partial download of the same version
	        // on disk, so a later call can resume it.
	        String fileName = newHash + ".apk";
            File file = new File(context.getFilesDir(), fileName);
            
		    int len = 0;
            if (file.exists()) {
                // The size already on disk becomes the resume offset.
                len = (int)file.length();
            }
            
            // Download (or resume).
            if (len > 0) {
            	// For example, 4096 bytes already stored give "bytes=4096-".
            	httpget.addHeader("Range", "bytes=" + len + "-");
            }

            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();

            // A Content-Range header means the server sent only the requested range; without it
            // the body starts at byte zero.
            boolean success = (response.getHeaders("Content-Range").length > 0);
            
            // World readable is only used below API 24
            int openOptions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE;

            if (len > 0 && success) {
                Log.e("PUSHLINK", "Resuming download. Remaining " + entity.getContentLength() + " bytes.");
                // The body is appended only when the server honored the range; otherwise the file
                // is opened without append and rewritten from the start.
                openOptions |= Context.MODE_APPEND;
            }
            
            if (entity != null && entity.getContentType() != null) {
            	// The Header's string form holds the header name and its value, so the test uses
            	// contains instead of equals.
            	String contentType = entity.getContentType().toString();
            	if (contentType.contains("application/vnd.android.package-archive")) {
            	    
                    InputStream is = entity.getContent();
                    writeFile(is, context.openFileOutput(fileName, openOptions));
	                
	                // The hash covers the whole file, including the part kept from earlier
	                // attempts.
	                String newDownloadedHash = hashHandler.md5(context.openFileInput(fileName));
	                
	                if (newHash.equals(newDownloadedHash)) {
	                	hashHandler.setLastDownloadHash(newDownloadedHash);
		            	Log.e("PUSHLINK", "Download successfully performed!");
		            	clearOldFiles(newDownloadedHash);
	                } else {
	                	context.deleteFile(fileName);
		            	Log.e("PUSHLINK", "Hash mismatch. Old file deleted. Trying a new download from beginning...");
	                }
	                
            	} else {
            		// A non-APK response is logged as text, and the file on disk is left
            		// unchanged.
            		Log.e("PUSHLINK", EntityUtils.toString(entity));
            	}            
            }            
		} catch(SocketTimeoutException ste) {
			
		} catch (Throwable t) {
			Log.d("PUSHLINK", "DownloadHandler", t);
		} finally {
			// Runs after success, failure or timeout alike.
			isStarted = false;
		}
	}
	
	private void clearOldFiles(String newDownloadedHash) {
		try {
			Log.i("PUSHLINK", "Cleaning old apk files...");	            	
        	File[] files = context.getFilesDir().listFiles();
        	for (File file : files) {
        		String fileName = file.getName();
        		// 36 is a 32-character name plus ".apk"; the file whose name contains the newly
        		// downloaded hash is kept.
        		if (fileName.length() == 36 && fileName.endsWith(".apk") && !fileName.contains(newDownloadedHash)) {
        			Log.i("PUSHLINK", "Removing " + file.getAbsolutePath());
        			file.delete();
        		}
        	}
		} catch (Throwable t) {
			Log.e("PUSHLINK", "DownloadHandler - clearOldFiless", t);
		}
	}
	
	/**
	 * Copies in 1 KB chunks and flushes after each one; both streams are closed even when a read
	 * or write fails.
	 */
	private void writeFile(InputStream ips, OutputStream ops) throws Throwable {
	  int byteRead = 0;
	  byte[] buffer = new byte[1024];
	  try {
	    while ((byteRead = ips.read(buffer)) != -1) {
	      ops.write(buffer, 0, byteRead);
	      ops.flush();
	    }
	  } finally {
	    ips.close();
	    ops.close();
	  }
	}	
	
}
