/*
 * Gives callers access to display settings. Screen size comes from the window manager, and status
 * and navigation bar visibility is set by broadcasts and read from system settings. Rotation,
 * brightness mode and brightness are set through a system service fetched in the constructor.
 * Every method first checks the device check result; on failure it records code 1 and returns a
 * fallback without touching the display. The fallback is 0 for sizes, false for bar state and -1
 * for rotation and brightness reads; setters simply return.
 */
package com.lorbezo.API;

import android.content.Context;
import android.content.Intent;
import android.norco.NorcoManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lorbezo.API.util.DeviceIdentifier;

public class DisplayControl {
	
	private Context context;
	private Boolean authenticated = false;
	/**
	 * Obtained from the system service named "lorbezo"; the rotation, screen mode and brightness
	 * setters call it directly.
	 */
	private NorcoManager lorbezoManager;
	
	/**
	 * Written only on an authentication failure; a later successful call leaves the old values in
	 * place.
	 */
	private int lastErrorCode = 0;
	private String lastErrorString = "";
	
	
	public DisplayControl(Context ctx){
		
		this.context = ctx;
		authenticated = new DeviceIdentifier(this.context).identify();
		lorbezoManager = (NorcoManager) context.getSystemService("lorbezo");
		
	}
	public int getWindowWidth(){
		
		if (!authenticated) {
			lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
			lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES ;
			return 0;
		}
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
		// 为获取屏幕宽、高
		DisplayMetrics  dm = new DisplayMetrics();
		// getRealMetrics reports the full display size, including areas covered by system bars,
		// not just the app window.
		wm.getDefaultDisplay().getRealMetrics(dm);
		return dm.widthPixels;
	}
	public int getWindowHeigh(){
		
		if (!authenticated) {
			lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
			lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES ;
			return 0;
		}
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
		DisplayMetrics  dm = new DisplayMetrics();
		wm.getDefaultDisplay().getRealMetrics(dm);
		return dm.heightPixels;
	}
	
	public void setStatusbar(Boolean state)
	{
		if (!authenticated) {
			lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
			lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES ;
			return;
		}
		
    	Intent AddStatusBar = new Intent("com.lorbezo.statusbar.add");
    	Intent RemoveStatusBar = new Intent("com.lorbezo.statusbar.remove");
    	// true sends the add action and false the remove action; the method does not wait for any
    	// receiver.
    	if (state) {
			context.sendBroadcast(AddStatusBar);
		}else {
			context.sendBroadcast(RemoveStatusBar);
		}
		
	}
	public void setNavigationbar(Boolean state)
	{
		if (!authenticated) {
			lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
			lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES ;
			return;
		}
		
    	Intent AddNavigationBar = new Intent("com.lorbezo.navigationbar.add");
    	Intent RemoveNavigationBar = new Intent("com.lorbezo.navigationbar.remove");
    	if (state) {
			context.sendBroadcast(AddNavigationBar);
		}else {
			context.sendBroadcast(RemoveNavigationBar);
		}
		
	}
	public Boolean getStatusbar()
	{
		if (!authenticated) {
			lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
			lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES ;
			return false;
		}
		
		// A missing setting reads as 0, so the bar counts as shown unless statusbar_hide holds a
		// nonzero value.
		int tmpState = Settings.System.getInt(context.getContentResolver(), "statusbar_hide", 0);
		
		return tmpState == 0;
	}
	public Boolean getNavigationbar()
	{
		if (!authenticated) {
			lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
			lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES ;
			return false;
		}
		
		// Same rule as getStatusbar: the bar counts as shown unless navigation_hide is nonzero.
		int tmpState = Settings.System.getInt(context.getContentResolver(), "navigation_hide", 0);
		
		return tmpState == 0;
	}
	public void setRotation(boolean main ,int param){
		
		if (!authenticated) {
			lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
			lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES ;
			return;
		}
		
		// Both arguments pass unchanged to the system service.
		lorbezoManager.setRotation(main,param);
	}
	public int getRotation(boolean main){
		
		if (!authenticated) {
			lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
			lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES ;
			return -1;
		}
		
		return lorbezoManager.getRotation(main);
	}
	public int getScreenMode(){
		
		if (!authenticated) {
			lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
			lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES ;
			return -1;
		}
		
		int ret = 0;
		try {
			// This getInt has no default and throws when the setting is absent. The catch then
			// returns 0, which equals the manual brightness mode constant.
			ret = Settings.System.getInt(context.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	public void setScreenMode(int param){
		
		if (!authenticated) {
			lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
			lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES ;
			return;
		}
		
		lorbezoManager.setScreenMode(param);
	}
	
	public int getScreenBrightness(){
		
		if (!authenticated) {
			lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
			lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES ;
			return -1;
		}
		
		int ret = 0;
		try {
			// An absent setting is logged and reported as brightness 0, which differs from the -1
			// of an authentication failure.
			ret = Settings.System.getInt(context.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public void setScreenBrightness(int param){
		
		if (!authenticated) {
			lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
			lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES ;
			return;
		}
		
		// The value is forwarded as given; no range check happens here.
		lorbezoManager.setScreenBrightness(param);
	}
	
	public void setMaxScreenBrightness(int param){
		
		if (!authenticated) {
			lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
			lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES ;
			return;
		}
		
		// Forwarded as given, with no comparison against the current brightness here.
		lorbezoManager.setMaxScreenBrightness(param);
	}

}
