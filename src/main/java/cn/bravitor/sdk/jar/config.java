/*
 * Holds the SDK's storage paths and server addresses. The arrays are indexed by an order's mode,
 * and both entries use the host from the bravitor.host system property, read once at class load.
 */
package cn.bravitor.sdk.jar;

import java.io.File;

import android.os.Environment;

/**
 * 配置：下标为订单的mode（0测试，1正式）
 */
final class config{
	
	private static final String HOST = System.getProperty("bravitor.host", "http://localhost:8080");
	
	static final String PATH_BRAVITOR = new File(Environment.getExternalStorageDirectory(), "bravitor").getPath();
	static final String PATH_APK = PATH_BRAVITOR + "/apk";
	
	static final String[] URL_HOST = {HOST, HOST};
	static final String[] URL_API = {URL_HOST[0] + "/api", URL_HOST[1] + "/api"};
	
}
