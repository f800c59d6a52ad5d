/*
 * Static entry point that wires and runs the update and exception-reporting services. start checks
 * its arguments, fills the shared Configuration, creates DAO, HashHandler, ExceptionHandler,
 * DownloadHandler and TcpHandler, and installs the exception handler as the process default. Two
 * scheduled tasks then run: one polls for a new version hash every 10 seconds, the other checks
 * that hash, downloads the APK, sends heartbeats and drains queued exceptions. Notifications are
 * passed through notifyHandler to the current strategy on the thread that called start. start must
 * come before hasPendingUpdate and sendAsyncException, and setCurrentActivity supplies the context
 * and screenshot source for each activity.
 */
package com.torveria.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class PushLink {
	
	private PushLink(){}
	
	/**
	 * The default strategy is built with a null context, before start has supplied one.
	 */
	private static Configuration configuration = new Configuration(Strategy.createStrategy(StrategyEnum.STATUS_BAR, null));
	private static HashHandler hashHandler;
	private static ExceptionHandler exceptionHandler;
	private static DownloadHandler downloadHandler;
	private static TcpHandler tcpHandler;
	private static Screenshot screenshot;
	private static DAO dao;
	/**
	 * Both metadata maps are passed by reference to the handlers at start, so later additions
	 * reach reports and heartbeats.
	 */
	private static HashMap<String, String> globalMetadata = new HashMap<String, String>();
	private static HashMap<String, String> exceptionMetadata = new HashMap<String, String>();
	private static Handler notifyHandler;
	/**
	 * Written by the push poller, cleared by the heartbeat task once that version is installed.
	 */
	private static String newVersionHash;
	private static Context staticContext;
   
   /**
    * Adiciona metadados que fica atrelado ao nível do usuário.
    */
	public static void addMetadata(String key, String value) {
		// Null values are accepted; only null keys are refused.
		if (key != null)
			globalMetadata.put(key, value);
      else
         Log.e("PUSHLINK", "Not allowed map key == null in addMetadata");
	}
   
   /**
    * Adiciona metadados que será utilizado em todas as <b>exceções</b> enviadas a partir do momento em que esse método foi chamado.
    */
   public static void addExceptionMetadata(String key, String value) {
      if (key != null)
         exceptionMetadata.put(key, value);
      else 
         Log.e("PUSHLINK", "Not allowed map key == null in addExceptionMetadata");
   }
   
   /**
    * Deabilita exception notification.
    * 
    * @see PushLink#enableExceptionNotification()
    */
   public static void disableExceptionNotification() {
      configuration.setExceptionNotification(false);
   }
   
   /**
    * Habilita exception notification.
    * 
    * @see PushLink#disableExceptionNotification()
    */
   public static void enableExceptionNotification() {
      configuration.setExceptionNotification(true);
   }
   
	/**
	 * @return A estratégia corrente.
	 */
	public static Strategy getCurrentStrategy() {
		return configuration.getCurrentStrategy();
	}

   /**
    * Exibe indicativo de atualização.
    */
	public static boolean hasPendingUpdate() {
		if (hashHandler != null) {
			// A pending update means the announced hash is the one last downloaded and differs
			// from the installed one; in that case the user is notified too.
			if (newVersionHash != null && newVersionHash.equals(hashHandler.getLastDownloadHash()) && !newVersionHash.equals(hashHandler.getCurrentInstalledApkHash())) {
				notifyUser();
				return true;
			}
		} else {
			Log.e("PUSHLINK", "Method not fired. You must call PushLink.start before calling PushLink.hasPendingUpdate.");
		}
		return false;
	}

   /**
    * Essa opção define que a strategy em uso deixará de exibir a notificação.<br>
    * Por exemplo:<br>
    * <ul>
    * 	<li>Ao dar o start em uma activity que não seja a principal use PushLink.idle(true);</li>
    * 	<li>Ao dar o resume na activity principal use PushLink.idle(false);</li>
    * </ul>
    */
	public static void idle(boolean idle) {
		configuration.setIdle(idle);
	}

   /**
    * Envia a exception de forma Assíncrona. Essa exception pode ou não ser reportada pelo UncaughtExceptionHandler do sistema.
    * <pre>
    * try {
    * 	throw new NullPointerException("Aqui ocorreu um NPE!");
    * } catch (Exception e) {
    * 	PushLink.sendAsyncException(e); // O PushLink reporta!
    * }
    * </pre>
    * @param throwable
    */
	public static void sendAsyncException(Throwable throwable) {
		if (exceptionHandler != null) {
         HashMap<String, String> joinMap = new HashMap<String, String>();
         joinMap.putAll(globalMetadata);
         joinMap.putAll(exceptionMetadata);
			exceptionHandler.sendAsyncException(throwable, joinMap, true);
		} else {
			Log.e("PUSHLINK", "Exception not sent and discarded. You must call PushLink.start before calling PushLink.sendAsyncException.");
		}
	}
	
   /**
    * Idem <b>sendAsyncException(Throwable throwable)</b> porém com a possibilidade de atrelar metadados específicos para essa exception 
    * 
    * @param throwable
    * @param moreInfo
    */
   public static void sendAsyncException(Throwable throwable, Map<String, String> moreInfo) {
      if (exceptionHandler != null) {
         HashMap<String, String> joinMap = new HashMap<String, String>();
         joinMap.putAll(moreInfo);
         joinMap.putAll(globalMetadata);
         // Later puts win on duplicate keys, so global and then exception metadata override the
         // per-call map; moreInfo {k=a} with global {k=b} sends k=b.
         joinMap.putAll(exceptionMetadata);
         exceptionHandler.sendAsyncException(throwable, joinMap, true);
      } else {
         Log.e("PUSHLINK", "Exception not sent and discarded. You must call PushLink.start before calling PushLink.sendAsyncException.");
      }
   }
	
   /*
    * Primeiro chama o PushLink.start(...) e em seguida é necessário chamar esse método em TODOS as activities.
    * PushLink.setCurrentActivity(this);
    */
   public static void setCurrentActivity(Activity activity) {
      Strategy currentStrategy = configuration.getCurrentStrategy();
      // Clearing the popup hash makes the next heartbeat see a mismatch and show the dialog again
      // in the new activity; the friendly popup ignores this while a "not now" is pending.
      if (currentStrategy.isAnnoyingPopUpStrategy() || currentStrategy.isFriendlyPopUpStrategy())
         currentStrategy.setHash(null);
      staticContext = activity;
      screenshot = new Screenshot(activity);
      // Before start has run, the screenshot is only stored here, and start passes it on later.
      if ( exceptionHandler != null ) {
    	  exceptionHandler.setScreenshot(screenshot);
      }
   }
   
	/**
	 * Este método pode ser chamado a qualquer momento para dinamicamente mudar a strategy da instância.
	 */
	public static void setCurrentStrategy(StrategyEnum strategyEnum) {
		Strategy currentStrategy = configuration.getCurrentStrategy();
		// A strategy is only replaced when the requested type differs, so asking for the current
		// type keeps the existing instance and its state.
		if (strategyEnum == StrategyEnum.STATUS_BAR && !currentStrategy.isStatusBarStrategy()) {
			configuration.setCurrentStrategy(Strategy.createStrategy(strategyEnum, staticContext));
		} else if (strategyEnum == StrategyEnum.FRIENDLY_POPUP && !currentStrategy.isFriendlyPopUpStrategy()) {
			configuration.setCurrentStrategy(Strategy.createStrategy(strategyEnum, staticContext));
		} else if (strategyEnum == StrategyEnum.ANNOYING_POPUP && !currentStrategy.isAnnoyingPopUpStrategy()) {
			configuration.setCurrentStrategy(Strategy.createStrategy(strategyEnum, staticContext));
		} else if (strategyEnum == StrategyEnum.CUSTOM && !currentStrategy.isCustom()) {
			configuration.setCurrentStrategy(Strategy.createStrategy(strategyEnum, staticContext));
		}
	}
   
   public static void setMaxExceptionQueueSize(int max) {
      configuration.setMaxExceptionQueueSize(max);
   }
	
   /**
    * 
    * @param context param must be your some Activity
    * @param notificationIcon 
    * @param apiKey
    * @param deviceId
    */
	public synchronized static void start(Context context, int notificationIcon, String apiKey, String deviceId) {
		try {
			// A non-null hashHandler marks a completed start in this process, making repeated
			// calls no-ops.
			if ( hashHandler != null ) {
				Log.e("PUSHLINK", "PushLink.start ignored. (Called twice from the same process)");
			} else if (isThereOtherProcessRunningForTheSameApplication(context)) {
				Log.e("PUSHLINK", "PushLink.start ignored. (Called twice from different process)");
			} else if ( validateParams(context, notificationIcon, apiKey, deviceId) ){
				staticContext = context;
				configuration.setNotificationIcon(notificationIcon);
				configuration.setApiKey(apiKey);
				configuration.setDeviceId(deviceId);
				configuration.setPackageName(context.getPackageName());
                configuration.setAndroidId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
				configuration.getCurrentStrategy().updateApplicationName(context);
				dao = new DAO(context);
				hashHandler = new HashHandler(context);
				// The current default handler is captured before being replaced, so it can still
				// be called after each report.
				exceptionHandler = new ExceptionHandler(hashHandler, Thread.getDefaultUncaughtExceptionHandler(), globalMetadata, exceptionMetadata, dao, configuration);
				Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
				// May pass null when no activity has been set yet.
				exceptionHandler.setScreenshot(screenshot);
				downloadHandler = new DownloadHandler(context, hashHandler, configuration);
				tcpHandler = new TcpHandler(configuration, hashHandler, globalMetadata);
				// Each task has its own single-thread scheduler, so a slow run delays only that
				// task's next run; both start immediately.
				Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(threadPush, 0, 10L, TimeUnit.SECONDS);
				Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(threadHeartbeatAndException, 0, configuration.getHeartbeatIntervalInSeconds(), TimeUnit.SECONDS);
				// The no-argument Handler binds to the looper of the thread calling start, where
				// the strategy's UI is then shown.
				notifyHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						try {
						    configuration.getCurrentStrategy().notifyUser((Intent) msg.obj, staticContext, configuration.getNotificationIcon(), newVersionHash);
                 } catch ( Throwable t ) {
                    Log.e("PUSHLINK", "", t);
                 }
					}
				};
			}
		} catch ( Throwable t ) {
			Log.e("PUSHLINK", "PushLink not initialized! ", t);
		}
	}

   
	/**
	 * Looks for a running process, other than this one, whose name equals the package name; a null
	 * context counts as none.
	 */
	private static boolean isThereOtherProcessRunningForTheSameApplication(Context context) {
		if ( context != null ) {
			int currentPid = android.os.Process.myPid();
			String currentPackageName = context.getPackageName();
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
				if (processInfo.pid != currentPid && processInfo.processName.equals(currentPackageName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private static boolean validateParams(Context context, int notificationIcon, String apiKey, String deviceId) {
		// Whitespace-only keys count as empty, and an icon of 0 is refused.
		if ( context != null && notificationIcon != 0 && apiKey != null && apiKey.trim().length() != 0 && deviceId != null && deviceId.trim().length() != 0 ) {
			return true;
		} else {
			Log.e("PUSHLINK", "PushLink not initialized. None of the parameter can be null, zero or empty");
			return false;
		}
	}

	private static Runnable threadPush = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.currentThread().setName("PushLink-PushListener");
				waitPush();
			} catch ( Throwable t ) {
				Log.e("PUSHLINK", "", t);
			}
		}
	};
	
	private static Runnable threadHeartbeatAndException = new Runnable(){
		@Override
		public void run() {
			try {
				Thread.currentThread().setName("PushLink-Heartbeat");
				verifyHashAndDownloadNewApk();
				tcpHandler.sendHeartbeatAndMetadata();
				if ( exceptionHandler != null ) {
					exceptionHandler.sendLazyException();
				}
         } catch ( Throwable t ) {
            Log.e("PUSHLINK", "", t);
         }
		}
	};
	
	/**
	 * Expects JSON with "mt" and "msg": type "0" stores a new version hash, type "1" logs the
	 * text, and other types are ignored. A null reply does nothing.
	 */
	private static void waitPush() throws Throwable {
		String jsonStr = tcpHandler.getNewHash();
		if (jsonStr != null) {
			JSONObject jsonObj = new JSONObject(jsonStr);
			String msgType = jsonObj.getString("mt");
			String msg = jsonObj.getString("msg");
			if (msgType.equals("0")) { // new version hash
				newVersionHash = msg;
			} else if (msgType.equals("1")) { // message to log
				Log.e("PUSHLINK", msg);
			}
		} 
	}
	
	/**
	 * If the announced hash is not installed and not yet downloaded, a download starts on a new
	 * thread. If it is installed, the hash is cleared and the notice removed. A downloaded hash
	 * then notifies when the strategy has not shown it yet or a reminder is due.
	 */
	private static void verifyHashAndDownloadNewApk() throws Throwable {
		if (newVersionHash != null) {
			if (!newVersionHash.equals(hashHandler.getCurrentInstalledApkHash())) {
				if (!newVersionHash.equals(hashHandler.getLastDownloadHash())) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The flag is checked and set before downloading, so threads started
							// by later heartbeats skip the download while it is set.
							if (!downloadHandler.isStarted) {
								downloadHandler.isStarted = true;
								downloadHandler.download(newVersionHash);
							}
						}
					}).start();
				}
			} else {
				newVersionHash = null;
				configuration.getCurrentStrategy().unNotifyUser(staticContext);
			}
			if (newVersionHash != null && newVersionHash.equals(hashHandler.getLastDownloadHash()) && (!newVersionHash.equals(configuration.getCurrentStrategy().getHash()) || configuration.getCurrentStrategy().remind())) {
				notifyUser();
			}
		}
	}
	
	private static void notifyUser() {
		// While idle no intent is built and nothing is shown; a later heartbeat will try again.
		if (!configuration.isIdle()) {
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri = getUri();
			installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
			Message msg = Message.obtain();
			msg.obj = installIntent;
			notifyHandler.sendMessage(msg);
		}
	}
	
	private static Uri getUri() {
		Uri uri = null;
		// From Android N on, a content URI is used, with the package name as authority. Earlier
		// versions use a file URI, falling back to "<package>.apk" when no "<hash>.apk" file
		// exists.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
			uri = Uri.parse("content://" + staticContext.getPackageName() + "/" + newVersionHash + ".apk");
		} else {
			File apkFile = staticContext.getFileStreamPath(newVersionHash + ".apk");
			if ( !apkFile.exists() ) {
				apkFile = staticContext.getFileStreamPath(staticContext.getPackageName() + ".apk");
			}
			uri = Uri.fromFile(apkFile);
		}
		return uri;
	}

}
