/*
 * Holds the error codes and messages that the API classes copy into their lastErrorCode and
 * lastErrorString fields. Codes are grouped by leading digit: 1 for authentication, 2xxx for
 * serial ports, 3xxx for system control and 4xxx for networking. Each int code is paired with a
 * String constant that describes it.
 */
package com.lorbezo.API;

public class ErrorMsg {
	
	// Authentify : 1;//authentify sdk code
	public static final int Authentify_FAIL_ERR_01 =1;
	/**
	 * Every DisplayControl method records code 1 and this text when the device check fails.
	 */
	public static final String Authentify_FAIL_ERR_01_DES="Authentified failed!";
	
	// hwControl  2 xxx;//error code and description
	public static final int HWControl_SERIALPORT_OPEN_ERR_01 =2001;
	public static final String HWControl_SERIALPORT_OPEN_ERR_01_DES="Open serial port fail!";
	public static final int HWControl_SERIALPORT_READ_ERR_02 =2002;
	public static final String HWControl_SERIALPORT_READ_ERR_02_DES="Read serial port fail!";
	public static final int HWControl_SERIALPORT_WRITE_ERR_03 =2003;
	public static final String HWControl_SERIALPORT_WRITE_ERR_03_DES="Write serial port fail!";
	
	// system control 3 xxx;//error code and description
	public static final int SystemControl_AUTHENTIFIED_ERR_01 =3001;
	/**
	 * AnimationControl records 3001 with this text when downloadAnimation or
	 * cancelDownloadAnimation is refused.
	 */
	public static final String SystemControl_AUTHENTIFIED_ERR_01_DES="Authentified failed!";
	public static final int SystemControl_INSTALL_APK_ERR_02 =3002;
	public static final String SystemControl_INSTALL_APK_ERR_02_DES="Install apk fail!";
	public static final int SystemControl_UNINSTALL_APK_ERR_03 =3003;
	public static final String SystemControl_UNINSTALL_APK_ERR_03_DES="Uninstall apk fail!";
	/**
	 * The value is 3004; the numeric suffix in the name does not give the code, so match on the
	 * value.
	 */
	public static final int SystemControl_ALARM_POWER_OFF_ERR_03 =3004;
	public static final String SystemControl_ALARM_POWER_OFF_ERR_03_DES="Poweroff time less than current time!";
	public static final int SystemControl_PACKAGE_NAME_NOT_EXIST_ERR_02 =3005;
	public static final String SystemControl_PACKAGE_NAME_NOT_EXIST_ERR_02_DES="UnInstall apk fail, package not exist!";

	// network control  4 xxx//error code and description
	public static final int NetworkControl_ETH0_MAC_ERR_01 =4001;
	public static final String NetworkControl_ETH0_MAC_ERR_01_DES="Read eth0 mac fail!";
	public static final int NetworkControl_WLAN0_MAC_ERR_01 =4002;
	public static final String NetworkControl_WLAN0_MAC_ERR_01_DES="Please enable the wlan0 first!";
	/**
	 * From here on, descriptions use an STR_ prefix instead of a _DES suffix. Pair each code with
	 * its text by the shared middle part of the name.
	 */
	public final static int NetworkControl_GETIMEIINFO_NO_TELEPHOY =4003;
    public final static String NetworkControl_STR_GETIMEIINFO_NO_TELEPHOY ="getNetIMEIInfo:telephonyManager is null";
    public final static int NetworkControl_GETIMEIINFO_NO_MOBILE_MODULE =4004;
    public final static String NetworkControl_STR_GETIMEIINFO_NO_MOBILE_MODULE = "getNetIMEIInfo:do you insert the mobile module";
	public final static int NetworkControl_GETIMEIINFO_CRASH = 4005;
    public final static String NetworkControl_STR_GETIMEIINFO_CRASH = "getNetIMEIInfo:crash,please check";
	public final static int NetworkControl_GETIMEIINFO_JSON_ERROR = 4006;
    public final static String NetworkControl_STR_GETIMEIINFO_JSON_ERROR = "getNetIMEIInfo:get json error";
    
    /**
     * 4012 and 4013 carry the same message texts as 4005 and 4006, so only the code tells them
     * apart.
     */
    public final static int NetworkControl_GETPHONEINFO_CRASH = 4012;
    public final static String NetworkControl_STR_GETPHONEINFO_CRASH = "getNetIMEIInfo:crash,please check";
    public final static int NetworkControl_GETPHONEINFO_JSON_ERROR = 4013;
    public final static String NetworkControl_STR_GETPHONEINFO_JSON_ERROR = "getNetIMEIInfo:get json error";
    /**
     * Code for invalid arguments to network settings calls; its text names the Ethernet mode
     * setter.
     */
    public final static int NetworkControl_PARAM_ERROR = 4014;
    public final static String NetworkControl_STR_PARAM_ERROR = "netctrl_setEthNetworkMode:param error";
}
