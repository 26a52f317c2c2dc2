package com.soltador.u3dplugin;

import com.sdk.platform.CrashHandlerTask;
import com.sdk.platform.Platform;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Installed as the process-wide default handler by init, so it runs for any thread that dies
 * without its own handler; it records device info and the stack trace, posts them once per
 * distinct message, then hands the crash on to the handler it replaced, which ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler _instance = null;
	
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler = null;
	
	public static String errorContent = "";
	public static Boolean needRestartGame = false;
	
	private CrashHandler()
	{
	}
	
	/**
	 * Lazily creates the single shared handler; synchronized so two first callers cannot each
	 * build one.
	 */
	public static synchronized CrashHandler getInstance()
	{
		if(_instance != null)
		{
			return _instance;
		}
		_instance = new CrashHandler();
		return _instance;
	}	
	
	/**
	 * Must run before any crash can be reported: uncaughtException reads context, and the HTTP
	 * client used by CrashHandlerTask is created here.
	 */
	public void init(Context context)
	{
		this.context = context;
		if (Thread.getDefaultUncaughtExceptionHandler() != this)
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		CrashHandlerTask.client = new DefaultHttpClient();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
        String deviceInfo = "";
        try {
        	//每种异常消息只上报一次
        	String errorMes = throwable.getMessage();
        	if (errorMes == null) {
        		errorMes = getErrorInfo(throwable);
        	}
        	// The dedup key is derived from the message text alone (the stack trace when there is
        	// none), so two crashes with the same message but different stacks count as one.
        	String uuidkey = UUID.nameUUIDFromBytes(errorMes.getBytes()).toString();
        	SharedPreferences spkey = Platform.getSharedPreferences("uncaughtException");
        	String oldException = spkey.getString(uuidkey, "");
        	
        	// A non-empty stored value means this message was reported already, so the crash goes
        	// on to the previous handler without sending anything.
        	if(!oldException.equals("")){
        		Log.d("hero","Exception has got yet: " + errorMes);
        		if (defaultHandler != null) defaultHandler.uncaughtException(thread, throwable);
        		return;
        	}
        	else {
        		SharedPreferences.Editor editor = Platform.getSharedPreferences("uncaughtException").edit();
                editor.putString(uuidkey, errorMes);
                // commit writes synchronously, so the "already reported" mark is on disk before
                // the process can die.
                editor.commit();
			}
        	
        	
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            String version = packageInfo.versionName;
    		String gameName = context.getPackageManager().getApplicationLabel(
    				context.getPackageManager().getApplicationInfo(context.getPackageName(), 0)).toString();
    		
    		if(gameName.equals("")){
    			gameName = "Heroes Charge";
    		}
    		
    		if(Platform.isAmazonApp())
    		{
    			gameName = gameName + " (Amazon)";
    		}
    		
            deviceInfo += "\nUTC Time: " + new Date().toGMTString();
            deviceInfo += "\nGame: " + gameName;
            deviceInfo += "\nVersion: " + Platform.clientVersion();
            deviceInfo += "\nApp Version: " + version;
            deviceInfo += "\nObb Version: " + versionCode;
            deviceInfo += "\nPlayerID: " + LoginDataStorage.userId;
            deviceInfo += "\nServerID: " + LoginDataStorage.serverId;
            deviceInfo += "\nDevice Type: " + Build.MODEL + " - " + Build.DEVICE + " - " + Build.MANUFACTURER;
            deviceInfo += "\nOS Version: " + Build.DISPLAY + " SDK " + Build.VERSION.SDK_INT;
            
            DisplayMetrics metrics = new DisplayMetrics();
            Platform.activity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int widthPixels = metrics.widthPixels;
            int heightPixels = metrics.heightPixels;
            float screenDensity = metrics.density;
            int screenDPI = metrics.densityDpi;
            
            deviceInfo += "\nResolution: " + widthPixels +"x" +heightPixels + ", DPI: " + screenDPI + ", Density: " + String.format("%.2f",screenDensity);
            
            // Appends every declared Build field, including non-public ones; a null value is
            // written as "null".
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) 
            {
                field.setAccessible(true);
                String name = field.getName();
                String value = String.valueOf(field.get(null));
                deviceInfo += "\n" + name + ":" + value;
            }

        } catch (Throwable e1) {
            e1.printStackTrace();
        }
        
        String errorinfo = getErrorInfo(throwable);

        String report = deviceInfo + "\nStack:\n" + errorinfo;
        
        Log.d("hero", "uncaughtException: " + report);
        
        // Kept in a public static so the upload task and any later resend can read it without
        // arguments.
        errorContent = report;
        
        //发送
        sendExceptionMsg();
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, throwable);
	}
	
	
	// Waits for the post (at most 5 s), so the report is out before the process ends.
	public static void sendExceptionMsg()
	{
		CrashHandlerTask postTask = new CrashHandlerTask();
		// The shared task posts the SDK handler's errorContent.
		com.sdk.platform.CrashHandler.errorContent = errorContent;
		try {
			postTask.execute().get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String getErrorInfo(Throwable throwable) {
		Writer writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		throwable.printStackTrace(pw);
		pw.close();
		return writer.toString();
	}

}
