/*
 * Holds the mutable settings the library shares: server hosts and ports, timeouts, exception-queue
 * limit, app and device identifiers, and the active notification Strategy. Host and port defaults
 * can be overridden through JVM system properties, which are read once when an instance is built.
 * DownloadHandler reads hosts, ports, timeouts and identifiers from here to build its request.
 */
package com.torveria.android;

class Configuration {

    /**
     * Sent as the plVersion query parameter of the download request.
     */
    private String pushLinkVersion = "5.5.3"; 
	/**
	 * System.getProperty falls back to the literal when the property is unset; it is read at
	 * construction, so setting the property later does not change an existing instance.
	 */
	private String httpHost = System.getProperty("pushlink.httpHost", "www.torveria.com"); 
	private String tcpHost = System.getProperty("pushlink.tcpHost", "push.torveria.com");
	/**
	 * Integer.getInteger yields 443 when the property is missing or not a valid integer; the same
	 * holds for tcpPort below.
	 */
	private int httpPort = Integer.getInteger("pushlink.httpPort", 443);
	private int tcpPort = Integer.getInteger("pushlink.tcpPort", 443);
	/**
	 * Seconds. DownloadHandler multiplies by 1000 when building its client, so 60 becomes a 60000
	 * ms connect timeout.
	 */
	private int connectionTimeoutInSeconds = 60;
	/**
	 * Seconds, used as the socket read timeout; 60 becomes 60000 ms in DownloadHandler.
	 */
	private int httpSocketTimeoutInSeconds = 60;
	private int heartbeatIntervalInSeconds = 30;
	private int maxExceptionQueueSize = 50;
	private boolean exceptionNotification = true;
	private boolean idle = false; 
	private int notificationIcon;
	/**
	 * apiKey, deviceId, packageName and androidId start as null and must be set before
	 * DownloadHandler.download runs: URLEncoder.encode throws on null, and that attempt then ends
	 * in its catch block.
	 */
	private String apiKey;
	private String deviceId;
	private String packageName;
	private String androidId;
    private Strategy currentStrategy;
	
    /**
     * The strategy is supplied up front, so getCurrentStrategy never returns null unless null is
     * passed here or to the setter.
     */
    public Configuration(Strategy currentStrategy) {
        this.currentStrategy = currentStrategy;
    }
    public String getPushLinkVersion() {
        return pushLinkVersion;
    }
	public void setPushLinkVersion(String pushLinkVersion) {
        this.pushLinkVersion = pushLinkVersion;
    }
    public String getHttpHost() {
		return httpHost;
	}
	public void setHttpHost(String httpHost) {
		this.httpHost = httpHost;
	}
	public String getTcpHost() {
		return tcpHost;
	}
	public void setTcpHost(String tcpHost) {
		this.tcpHost = tcpHost;
	}
	public int getHttpPort() {
		return httpPort;
	}
	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}
	public int getTcpPort() {
		return tcpPort;
	}
	public void setTcpPort(int tcpPort) {
		this.tcpPort = tcpPort;
	}
	public int getConnectionTimeoutInSeconds() {
		return connectionTimeoutInSeconds;
	}
	public void setConnectionTimeoutInSeconds(int connectionTimeoutInSeconds) {
		this.connectionTimeoutInSeconds = connectionTimeoutInSeconds;
	}
	public int getHttpSocketTimeoutInSeconds() {
		return httpSocketTimeoutInSeconds;
	}
	public void setHttpSocketTimeoutInSeconds(int httpSocketTimeoutInSeconds) {
		this.httpSocketTimeoutInSeconds = httpSocketTimeoutInSeconds;
	}
	public int getHeartbeatIntervalInSeconds() {
		return heartbeatIntervalInSeconds;
	}
	public void setHeartbeatIntervalInSeconds(int heartbeatIntervalInSeconds) {
		this.heartbeatIntervalInSeconds = heartbeatIntervalInSeconds;
	}
	public int getMaxExceptionQueueSize() {
		return maxExceptionQueueSize;
	}
	public void setMaxExceptionQueueSize(int maxExceptionQueueSize) {
		this.maxExceptionQueueSize = maxExceptionQueueSize;
	}
    public boolean isExceptionNotification() {
        return exceptionNotification;
    }
    public void setExceptionNotification(boolean exceptionNotification) {
        this.exceptionNotification = exceptionNotification;
    }
	public boolean isIdle() {
        return idle;
    }
    public void setIdle(boolean idle) {
        this.idle = idle;
    }
	public int getNotificationIcon() {
		return notificationIcon;
	}
	public void setNotificationIcon(int notificationIcon) {
		this.notificationIcon = notificationIcon;
	}
	public String getApiKey() {
		return apiKey;
	}
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    public String getPackageName() {
        return packageName;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public String getAndroidId() {
        return androidId;
    }
    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }
    public Strategy getCurrentStrategy() {
        return currentStrategy;
    }
    /**
     * Replaces the strategy used for later notifications; any dialog or broadcast already sent by
     * the previous one is left as is.
     */
    public void setCurrentStrategy(Strategy currentStrategy) {
        this.currentStrategy = currentStrategy;
    }
	
}
