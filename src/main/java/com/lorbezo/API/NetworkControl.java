/*
 * Wraps network queries and Ethernet configuration: MAC addresses from sysfs, IMEI and phone
 * number parsed from the NorcoManager service's JSON replies, airplane mode, opening and closing
 * interfaces, static or DHCP Ethernet setup, and the current connection type from
 * ConnectivityManager. Authentication is checked once in the constructor, and each method that
 * consults it fails fast with the authentication error when it is false. Methods record their
 * outcome in lastErrorCode and lastErrorString, which callers read afterwards through the two
 * getters. A caller should read them right after the call it cares about, because a later call may
 * overwrite or clear them. Static Ethernet parameters are checked locally with resolveIpv4 and
 * countNetmaskBits, then passed on as the caller's original strings.
 */
package com.lorbezo.API;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.norco.NorcoManager;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.lorbezo.API.util.DeviceIdentifier;
import com.lorbezo.API.util.Util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkControl {
    private Context context;
    // 最後一筆錯誤資料
    private int lastErrorCode = 0;
    private String lastErrorString = "";

    // 判斷是否有認證
    private Boolean authenticated = false;
    /**
     * Obtained by the service name "lorbezo". Every call on it in this class is made only after
     * the authentication check passes.
     */
    private NorcoManager lorbezoManager;

    public NetworkControl(Context context) {
        this.context = context;

        // 檢查認證
        authenticated = new DeviceIdentifier(this.context).identify();
        // 取得 NorcoManager
        lorbezoManager = (NorcoManager) this.context.getSystemService("lorbezo");
    }

    private Inet4Address resolveIpv4(String str) {
        Inet4Address result = null;

        // 解析點分十進位 IP 位址或網域名稱，失敗時返回 null
        try {
            result = (Inet4Address) InetAddress.getByName(str);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (NetworkOnMainThreadException e) {
            e.printStackTrace();
        }
        return result;
    }

    private int countNetmaskBits(String mask) {

        int bitCount = 0, index = 0;
        // Accepts either a dotted quad whose four octets are each 0 to 255, or a bare number from
        // 0 to 32. Anything else skips counting and returns 0.
        String maskRegex =
                "(^((\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$)|^" +
                        "(\\d|[1-2]\\d|3[0-2])$";

        // regex 檢查
        if (Pattern.compile(maskRegex).matcher(mask).matches()) {
            String[] s = mask.split("\\.");
            for (String i : s) {
                index = 0;
                // 將十進位整數轉換成二進位字串並反轉
                StringBuffer sb =
                        new StringBuffer(Integer.toBinaryString(Integer.parseInt(i))).reverse();
                // 計算字串中 “1” 的個數
                String instr = sb.toString();
                // indexOf finds the next '1' at or after index, and index++ moves past it, so each
                // 1 is counted once; for example "11111111" counts 8.
                while (index < instr.length() && (index = instr.indexOf('1', index)) != -1) {
                    index++;
                    bitCount++;
                }
            }
            // input is verified, return count bits of value 1 input string
            return bitCount;
        } else return 0; // Default return 0 if mask verification fail
    }

    public String getEthMacAddress() {
        String eth_Mac = null;
        if (!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        } else {
            try {
                // The error state is cleared before the read, so a successful call reports code 0
                // even after an earlier failure.
                lastErrorCode = 0;
                lastErrorString = "";
                // The sysfs file holds the MAC address followed by a newline. Upper-casing it and
                // keeping the first 17 characters (six hex pairs plus five colons) gives, for
                // example, "AA:BB:CC:DD:EE:FF".
                eth_Mac = Util.loadFileAsString("/sys/class/net/eth0/address").toUpperCase()
                        .substring(0, 17);
            } catch (IOException e) {
                e.printStackTrace();
                lastErrorCode = ErrorMsg.NetworkControl_ETH0_MAC_ERR_01;
                lastErrorString = ErrorMsg.NetworkControl_ETH0_MAC_ERR_01_DES;
            }
        }
        return eth_Mac;
    }

    public String getWifiMacAddress() {
        String wifi_Mac = null;
        if (!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        } else {
            try {
                lastErrorCode = 0;
                lastErrorString = "";
                // The same read as getEthMacAddress but for wlan0, with its own error code when
                // the file cannot be read.
                wifi_Mac = Util.loadFileAsString("/sys/class/net/wlan0/address").toUpperCase()
                        .substring(0, 17);
            } catch (IOException e) {
                e.printStackTrace();
                lastErrorCode = ErrorMsg.NetworkControl_WLAN0_MAC_ERR_01;
                lastErrorString = ErrorMsg.NetworkControl_WLAN0_MAC_ERR_01_DES;
            }
        }
        return wifi_Mac;
    }


    public String getIMEIInfo() {
        String output_IMEI_Info = null;
        String imei_Info = null;
        JSONObject jsonObject = null;
        if (!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        } else {
            // 處理返回資料 JSON 格式
            if ((output_IMEI_Info = lorbezoManager.getIMEIInfo()) == null) {
                lastErrorCode = ErrorMsg.NetworkControl_GETIMEIINFO_CRASH;
                lastErrorString = ErrorMsg.NetworkControl_STR_GETIMEIINFO_CRASH;
            } else {
                try {
                    // The reply is a JSON object. Code 0 means success and Content holds the
                    // value; any other Code is copied into lastErrorCode along with Message, and
                    // the result is null. A missing key or unparsable text raises JSONException,
                    // which maps to the JSON error and leaves the result null.
                    jsonObject = new JSONObject(output_IMEI_Info);
                    if (jsonObject.getInt("Code") == 0) {
                        lastErrorCode = 0;
                        lastErrorString = "";
                        imei_Info = jsonObject.getString("Content");
                    } else {
                        lastErrorCode = jsonObject.getInt("Code");
                        lastErrorString = jsonObject.getString("Message");
                        imei_Info = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    lastErrorCode = ErrorMsg.NetworkControl_GETIMEIINFO_JSON_ERROR;
                    lastErrorString = ErrorMsg.NetworkControl_STR_GETIMEIINFO_JSON_ERROR;
                }
            }
        }
        return imei_Info;
    }

    public String getMobilePhoneNumber() {
        String output_phone_number = null;
        String phone_number = null;
        JSONObject jsonObject = null;
        if (!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        } else {
            // 處理返回資料 JSON 格式
            if ((output_phone_number = lorbezoManager.getMobilePhoneNumber()) == null) {
                lastErrorCode = ErrorMsg.NetworkControl_GETPHONEINFO_CRASH;
                lastErrorString = ErrorMsg.NetworkControl_STR_GETPHONEINFO_CRASH;
            } else {
                try {
                    // The same JSON contract as getIMEIInfo, with phone-specific error constants
                    // for a null reply and for a parse failure.
                    jsonObject = new JSONObject(output_phone_number);
                    if (jsonObject.getInt("Code") == 0) {
                        lastErrorCode = 0;
                        lastErrorString = "";
                        phone_number = jsonObject.getString("Content");
                    } else {
                        lastErrorCode = jsonObject.getInt("Code");
                        lastErrorString = jsonObject.getString("Message");
                        phone_number = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    lastErrorCode = ErrorMsg.NetworkControl_GETPHONEINFO_JSON_ERROR;
                    lastErrorString = ErrorMsg.NetworkControl_STR_GETPHONEINFO_JSON_ERROR;
                }
            }
        }
        return phone_number;
    }

    public void setAirplaneMode(boolean enable) {
        if (!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        } else {
            // The error state is cleared as soon as the service call returns, since
            // setAirplaneMode gives back no result to check.
            lorbezoManager.setAirplaneMode(enable);
            lastErrorCode = 0;
            lastErrorString = "";
        }
    }

    /*
     * @Parameters
     * protocol: 1 或 2；protocol=2 手動設定時會檢查 IP、netmask、gateway、DNS
     */
    public boolean setEthNetworkMode(int protocol, String ip, String netmask, String gateway,
                                     String dns1, String dns2, String dns3) {
        // The method returns false with the authentication error, or false with the parameter
        // error for an unknown protocol or rejected static values. Otherwise it returns the
        // service's own result with the error state cleared.
        if (!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            return false;
        } else {
            // 檢查設定模式是否符合規定
            if (protocol != Util.NETWORK_MODE_STATIC_IP && protocol != Util.NETWORK_MODE_DHCP) {
                lastErrorCode = ErrorMsg.NetworkControl_PARAM_ERROR;
                lastErrorString = ErrorMsg.NetworkControl_STR_PARAM_ERROR;
                return false;
            } else {
                // 若為手動設定
                if (protocol == Util.NETWORK_MODE_STATIC_IP) {
                    // 解析 ip、gateway、DNS 位址並計算 netmask 位元數
                    Inet4Address output_ip = resolveIpv4(ip);
                    int output_netmask = countNetmaskBits(netmask);
                    InetAddress output_gateway = resolveIpv4(gateway);
                    InetAddress output_dns1 = resolveIpv4(dns1);
                    InetAddress output_dns2 = resolveIpv4(dns2);
                    // A failed resolveIpv4 leaves null, so calling getAddress or toString on it
                    // throws NullPointerException. The catch turns that into the parameter error,
                    // which is how an unresolvable ip, gateway, dns1 or dns2 is rejected. dns3 is
                    // not checked in either mode.
                    try {
                        // 任一選項沒有設定好則返回 false
                        if (output_ip.getAddress().toString().isEmpty()
                                || output_netmask == 0
                                || output_gateway.toString().isEmpty()
                                || output_dns1.toString().isEmpty()
                                || output_dns2.toString().isEmpty()) {
                            lastErrorCode = ErrorMsg.NetworkControl_PARAM_ERROR;
                            lastErrorString = ErrorMsg.NetworkControl_STR_PARAM_ERROR;
                            return false;
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        lastErrorCode = ErrorMsg.NetworkControl_PARAM_ERROR;
                        lastErrorString = ErrorMsg.NetworkControl_STR_PARAM_ERROR;
                        return false;
                    }
                }
                // 自動模式或手動模式正確時
                String TAG = "lorbezoAPI";
                Log.i(TAG, "before netctrl_setEthNetworkMode");
                // The caller's original strings, not the resolved addresses, are sent to the
                // service; a host name that resolveIpv4 accepted is forwarded as that host name.
                boolean output_netctrl_setEthNetworkMode =
                        lorbezoManager.setEthNetworkMode(protocol, ip, netmask, gateway, dns1,
                                dns2, dns3);
                Log.i(TAG, "after netctrl_setEthNetworkMode");
                // The error state is cleared whatever the service returned, so callers must rely
                // on the returned boolean, not lastErrorCode, to know whether the settings were
                // applied.
                lastErrorCode = 0;
                lastErrorString = "";
                return output_netctrl_setEthNetworkMode;
            }
        }
    }


    /*
     * @Parameters
     * type: 1 或 2
     */
    public boolean openNetWork(int type, String ifName) {
        boolean output_openNetWork = false;
        if (!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        } else {
            // type must be 1 or 2; any other value skips the service and returns false with the
            // parameter error. ifName is passed on unchecked.
            if (type != 1 && type != 2) {
                lastErrorCode = ErrorMsg.NetworkControl_PARAM_ERROR;
                lastErrorString = ErrorMsg.NetworkControl_STR_PARAM_ERROR;
            } else {
                output_openNetWork = lorbezoManager.openNetWork(type, ifName);
                lastErrorCode = 0;
                lastErrorString = "";
            }
        }
        return output_openNetWork;
    }

    /*
     * @Parameters
     * type: 1 或 2
     */
    public boolean closeNetWork(int type, String ifName) {
        boolean output_closeNetWork = false;
        if (!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        } else {
            // The same checks as openNetWork. The service result is returned and the error state
            // is cleared whatever that result is.
            if (type != 1 && type != 2) {
                lastErrorCode = ErrorMsg.NetworkControl_PARAM_ERROR;
                lastErrorString = ErrorMsg.NetworkControl_STR_PARAM_ERROR;
            } else {
                output_closeNetWork = lorbezoManager.closeNetWork(type, ifName);
                lastErrorCode = 0;
                lastErrorString = "";
            }
        }
        return output_closeNetWork;
    }

    /*
     * 返回值: 0 無效, 1 Wifi, 2 Ethernet, 3 行動網路
     */
    public int getCurrentNetworkType() {
        // This method does not consult authenticated, and every return path clears the error
        // state.
        ConnectivityManager connectivityManager = null;
        NetworkInfo[] networkInfos = null;
        int networkType = 0;
        connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            lastErrorCode = 0;
            lastErrorString = "";
            return 0;
        } else {
            networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos == null || networkInfos.length == 0) {
                lastErrorCode = 0;
                lastErrorString = "";
                return 0;
            } else {
                // The first CONNECTED entry decides the answer and the loop stops there. Any
                // mobile connection reports NETWORK_TYPE_4G. A connected type other than mobile,
                // Wi-Fi or Ethernet gives 0 even if a later entry would match, and with no
                // connected entry the result stays 0.
                for (int i = 0; i < networkInfos.length; i++) {
                    if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        if (networkInfos[i].getType() == ConnectivityManager.TYPE_MOBILE) {
                            networkType = Util.NETWORK_TYPE_4G;
                        } else if (networkInfos[i].getType() == ConnectivityManager.TYPE_WIFI) {
                            networkType = Util.NETWORK_TYPE_WIFI;
                        } else if (networkInfos[i].getType() == ConnectivityManager.TYPE_ETHERNET) {
                            networkType = Util.NETWORK_TYPE_ETH;
                        } else {
                            networkType = 0;
                        }
                        break;
                    }
                }
                lastErrorCode = 0;
                lastErrorString = "";
                return networkType;
            }
        }
    }

    public int getLastErrorCode() {
        // The code stored by the most recent call that set it; 0 means the last such call
        // succeeded, or that nothing has been recorded yet.
        return lastErrorCode;
    }

    public String getLastErrorString() {

        return lastErrorString;
    }
}
