/*
 * Records crashes and later uploads them to a remote endpoint. When a thread dies with an uncaught
 * exception, a background thread stores the throwable in the DAO queue, along with merged
 * metadata, the newest logcat lines, an optional screenshot and identifying fields; the crash is
 * then handed on to the previous handler. sendLazyException later reads the queued records, posts
 * each one as a URL-encoded HTTPS form through a lazily built, reused HttpClient, and deletes a
 * record only after it is accepted. Call setScreenshot beforehand if screenshots should be
 * attached.
 */
package com.torveria.android;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class ExceptionHandler implements Thread.UncaughtExceptionHandler {
   
   private HashHandler hashHandler;
   private Thread.UncaughtExceptionHandler systemUncaughtExceptionHandler;
   /**
    * Merged with exceptionMetadata for each crash; both maps are held by reference, so later
    * changes made by the caller are visible here.
    */
   private HashMap<String, String> globalMetadata;
   private HashMap<String, String> exceptionMetadata;
   private DAO dao;
   private Configuration configuration;
   /**
    * Null until the first send; after that, sendSyncException reuses this single-connection
    * client.
    */
   private HttpClient httpclient;
   // Armazena os IDs de erros que ocorreram na hora de enviar. Serve para mostrar o erro apenas uma vez.
   private Set<String> logOnce = new HashSet<>();
   /**
    * Stays null unless setScreenshot is called; while null, no screen capture is attempted.
    */
   private Screenshot screenshot;
   
   
   protected ExceptionHandler(HashHandler hashHandler, Thread.UncaughtExceptionHandler systemUncaughtExceptionHandler, HashMap<String, String> globalMetadata, HashMap<String, String> exceptionMetadata, DAO dao, Configuration configuration) {
      this.hashHandler = hashHandler;
      this.systemUncaughtExceptionHandler = systemUncaughtExceptionHandler;
      this.globalMetadata = globalMetadata;
      this.exceptionMetadata = exceptionMetadata;
      this.dao = dao;
      this.configuration = configuration;
   }
   
   
   
   @Override
   public void uncaughtException(Thread thread, Throwable throwable) {
      // When notification is disabled, nothing is queued and the crash goes straight to the
      // previous handler.
      if (configuration.isExceptionNotification()) {
         HashMap<String, String> joinMap = new HashMap<>();
         joinMap.putAll(globalMetadata);
         // Exception metadata is copied last, so for a key present in both maps its value wins
         // over the global one.
         joinMap.putAll(exceptionMetadata);
         try {
            // Joining makes the queue insert finish before control passes to the previous handler
            // below.
            sendAsyncException(throwable, joinMap, false).join();
         } catch (InterruptedException e) {
         }
      }
      // Runs whether or not the exception was queued, so default crash handling is preserved.
      systemUncaughtExceptionHandler.uncaughtException(thread, throwable);
   }
   
    protected void sendLazyException() throws  IOException, ClassNotFoundException {
        // Failures are caught per record, so one failed upload does not stop the remaining records
        // from being tried.
        for (DAO.ExceptionMsg exceptionMsg : dao.findOlderExceptionToSend()) {
            try {
                String retorno = sendSyncException(exceptionMsg);

                // The record is deleted only after a successful send; on any failure it stays
                // queued for the next call.
                dao.delete(exceptionMsg);

                // Clearing the id here means a later failure for it would be logged again.
                logOnce.remove(exceptionMsg.getId().toString());

                Log.e("PUSHLINK", retorno);
            } catch (Throwable t) {
                // Only the first failure for each queued id is logged, so repeated retries do not
                // flood the log.
                if (!logOnce.contains(exceptionMsg.getId().toString())) {
                    logOnce.add(exceptionMsg.getId().toString());
                    Log.e("PUSHLINK", "Exception not sent but queued due to:", t);
                }
            }
        }
    }
   
   protected Thread sendAsyncException(final Throwable throwable, final HashMap<String, String> metadata, final boolean handled) {
      
      Thread thread = new Thread(new Runnable() {
         
         @Override
         public void run() {
            try{
               
               int exceptionQueueSize = dao.findExceptionQueueSize();
               // The size limit is checked before insert: with a maximum of 10 and 10 records
               // already stored, this exception is dropped.
               if (exceptionQueueSize >= configuration.getMaxExceptionQueueSize()) {
                  Log.e("PUSHLINK", "Exception not sent and discarded. You have reached the max exception queue size of " + configuration.getMaxExceptionQueueSize() + ".");
               } else {
                  ArrayList<String> logcat = new ArrayList<>();
                  fillLogcat(logcat);
                  
                  byte[] screen = null;
                  // A screenshot is attached only to unhandled exceptions and only when a
                  // Screenshot has been set.
                  if(!handled && screenshot != null){
                     screen = screenshot.screenShot();
                  }
                  // These identifying fields are stored with the record, so a later upload sends
                  // the values from the time of the crash.
                  HashMap<String, String> nameValuePairs = new HashMap<>();
                  nameValuePairs.put("package", configuration.getPackageName());
                  nameValuePairs.put("api_key", configuration.getApiKey());
                  nameValuePairs.put("hash", hashHandler.getCurrentInstalledApkHash());
                  nameValuePairs.put("deviceId", configuration.getDeviceId());
                  dao.insert(throwable, metadata, logcat, screen, handled, nameValuePairs);
               }
      
            } catch ( Exception e ) {
               // Any failure here is only logged, and no record is stored.
               Log.e("PUSHLINK", "", e);
            }
         }
      });
      thread.start();
      return thread;
   }
   
   @SuppressWarnings("unchecked")
   private String sendSyncException(DAO.ExceptionMsg exceptionMsg) throws Throwable {
      if (httpclient == null) {
         HttpParams httpParams = new BasicHttpParams();
         // Configuration values are in seconds and converted to milliseconds, e.g. 30 becomes
         // 30000.
         HttpConnectionParams.setConnectionTimeout(httpParams, configuration.getConnectionTimeoutInSeconds() * 1000);
         HttpConnectionParams.setSoTimeout(httpParams, configuration.getHttpSocketTimeoutInSeconds() * 1000);
         
         SchemeRegistry schemeRegistry = new SchemeRegistry();
         SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
         // Only the https scheme is registered, on the configured port, which matches the URL
         // built below.
         schemeRegistry.register(new Scheme("https", sslSocketFactory, configuration.getHttpPort()));
         
         httpclient = new DefaultHttpClient(new SingleClientConnManager(httpParams, schemeRegistry), httpParams);
      }
      
      // The stored list of identifying pairs is extended in place with metadata, stack trace,
      // logcat, screenshot and the handled flag.
      List<NameValuePair> nameValuePairs = exceptionMsg.getNameValuePairs();
      appendMetadata(exceptionMsg.getMetadata(), nameValuePairs);
      appendStackTrace(exceptionMsg.getThrowable(), nameValuePairs);
      appendLogCat(exceptionMsg.getLogcat(), nameValuePairs);
      if ( exceptionMsg.getScreen() != null ) {
         nameValuePairs.add(new BasicNameValuePair("screen", Base64.encodeToString(exceptionMsg.getScreen(), Base64.DEFAULT)));
      }
      nameValuePairs.add(new BasicNameValuePair("handled", String.valueOf(exceptionMsg.isHandled())));
            
      HttpPost httppost = new HttpPost("https://" + configuration.getHttpHost() + ":" + configuration.getHttpPort() + "/exception");
      httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

      // Execute HTTP Post Request
      HttpResponse response = httpclient.execute(httppost);
      String rs = EntityUtils.toString(response.getEntity());
      // A status of 300 or higher throws, which leaves the record queued in sendLazyException.
      if ( response.getStatusLine().getStatusCode() >= 300 ) {
         throw new IOException("Exception not accepted: " + response.getStatusLine() + " " + rs);
      }
      // A non-blank server body becomes the logged message; otherwise a default text is returned.
      if ( rs.trim().length() > 0 ) {
    	  return rs;
      }
      return "Exception sent.";
   }
   
   private void fillLogcat(ArrayList<String> logcat) {
      Process process = null;
      try {
         // The -d flag dumps the current log and exits, so the read loop below reaches end of
         // stream.
         process = Runtime.getRuntime().exec("logcat -v time -d");
         BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
         String line = bufferedReader.readLine();
         LinkedList<String> ll = new LinkedList<String>();
         while (line != null) {
            ll.addLast(line);
            if (ll.size() > 200)
               ll.removeFirst();
            line = bufferedReader.readLine();
         }
         bufferedReader.close();
         for (String latestLine : ll)
            logcat.add(latestLine);
      } catch (Throwable t) {
         Log.e("PUSHLINK", "Can not read LogCat. ", t);
      } finally {
         // The process is destroyed even when reading fails.
         if (process != null)
            process.destroy();
      }
   }
   
   private void appendMetadata(Map<String, String> metadata, List<NameValuePair> nameValuePairs) {
      int count = 0;
      for (Map.Entry<String, String> entry : metadata.entrySet()) {
         // Each entry becomes two values under one indexed key, key first and value second:
         // entries a=1 and b=2 give userInfo0[]=a, userInfo0[]=1, userInfo1[]=b, userInfo1[]=2, in
         // the map's iteration order.
         nameValuePairs.add(new BasicNameValuePair("userInfo" + count + "[]", entry.getKey() ));
         nameValuePairs.add(new BasicNameValuePair("userInfo" + count + "[]", entry.getValue() ));
         count++;
      }
   }
   
   private void appendStackTrace(Throwable throwable, List<NameValuePair> nameValuePairs) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      throwable.printStackTrace(pw);
      // The printed trace, including causes, is split on newlines and each line is sent as its own
      // st[] value.
      String[] sts = sw.toString().split("\n");
      pw.close(); try{ sw.close(); } catch ( IOException e ) {}
      for(String st : sts) {
         nameValuePairs.add(new BasicNameValuePair("st[]", st));
      }
   }
   
   private void appendLogCat(ArrayList<String> logcat, List<NameValuePair> nameValuePairs) {
      for(String line : logcat) {
         // Lines are sent in stored order, oldest first, as repeated lc[] values.
         nameValuePairs.add(new BasicNameValuePair("lc[]", line));
      }
   }


   /**
    * Only crashes reported after this call can carry a screenshot.
    */
   public void setScreenshot(Screenshot screenshot) {
      this.screenshot = screenshot;
   }
   
   
   
}
