/*
 * Shared log tag, network constants, board names and shell helpers. Each of the five platform
 * flags runs getprop through its own sh process once, at class load. A flag is true only when the
 * output exactly equals its platform string. retRootCommandResult returns stdout, and
 * retRootCommand returns a 0 or -1 status based on stderr and exceptions.
 */
package com.lorbezo.API.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Util {
    /**log的统一tag*/
    public static final String TAG = "vendorAPI";
    /**无线网络类型*/
    public static final int NETWORK_TYPE_WIFI = 1;
    /**有线网络类型*/
    public static final int NETWORK_TYPE_ETH = 2;
    /**移动网络4G类型*/
    public static final int NETWORK_TYPE_4G = 3;
    /**网络连接方式（动态获取IP）*/
    public static final int NETWORK_MODE_DHCP = 1;
    /**网络连接方式 （静态ip）*/
    public static final int NETWORK_MODE_STATIC_IP = 2;
    /**设备型号*/
    public static String[] boardName = {
            "emb2510", "3530", "3531", "3533", "3550", "3500Q", "3501Q", "7500Q", "7532",
            "2500DL"
    };
    /**是否是RK3288平台*/
    public static Boolean isRK3288 = "rk3288".equals(retRootCommandResult("getprop ro.board.platform"));
    /**是否是RK3399平台*/
    public static Boolean isRK3399 = "rk3399".equals(retRootCommandResult("getprop ro.board.platform"));
    /**是否是RK3399PRO平台*/
    public static Boolean isRK3399Pro = "rk3399pro".equals(retRootCommandResult("getprop ro.board.platform"));
    /**是否是IMX6平台*/
    public static Boolean isIMX6 = "imx6".equals(retRootCommandResult("getprop ro.board.platform"));
    /**是否是IMX8平台*/
    public static Boolean isIMX8 = "imx8".equals(retRootCommandResult("getprop ro.board.platform"));

    /**
     * 读取文件文件内容.
     * @throws IOException 在读取文件内容不存在时,抛出文件找不到的异常.
     */
    public static String loadFileAsString(String path) throws IOException {
        // Reads in 1024-character chunks until end of file; a missing path makes FileReader throw
        // FileNotFoundException.
        FileReader fileReader = new FileReader(path);
        BufferedReader bfreader = new BufferedReader(fileReader);
        StringBuffer buffer = new StringBuffer(1000);
        char[] buf = new char[1024];
        int len = 0;
        while ((len = bfreader.read(buf)) != -1){
            buffer.append(String.valueOf(buf, 0, len));
        }
        bfreader.close();
        return buffer.toString();
    }

    /**
     * 执行shell命令，返回信息
     */
    public static String retRootCommandResult(String command) {

        try {
            // A plain sh is started and fed the command followed by exit, so the shell ends after
            // one command and stdout reaches end of stream.
            Process process = Runtime.getRuntime().exec("sh");
            OutputStream outputStream = process.getOutputStream();

            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
            dataOutputStream.writeBytes(command + "\n");
            dataOutputStream.writeBytes("exit\n");
            dataOutputStream.flush(); //清除缓冲区余留数据,立即将缓冲区数据强制写入

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuffer buffer = new StringBuffer();
            String str ;
            //读取命令返回的信息
            while ((str = reader.readLine()) !=null){
                // Line breaks are dropped, so output "a\nb" returns "ab". A single-line getprop
                // value comes back with no trailing newline, which the platform-flag comparisons
                // rely on.
                buffer.append(str);
            }
            process.waitFor();

            outputStream.close();
            process.destroy();

            return buffer.toString();

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception yields an empty string, so every platform flag would then be false.
            return "";
        }
    }

    /**
     * 以普通权限执行shell命令.
     */
    public static int retRootCommand(String commond) {
        // Delegates with rootUid false, so the command runs under sh rather than su.
        return retRootCommand(commond, false);
    }

    /**
     * 执行shell命令.
     *
     * @param commond 调用的shell指令脚本
     * @param rootUid 是 root 权限, 还是普通权限
     * @return 错误标志状态.(0-为正常情况, -1-为失败情况)
     */
    public static int retRootCommand(String commond, boolean rootUid) {
        int mRetCode = 0;

        Process process = null;
        DataOutputStream os = null;
        try {
            if (rootUid) {
                // su gives the command root rights; otherwise sh runs it with the app's own
                // rights.
                process = Runtime.getRuntime().exec("su");
            } else {
                process = Runtime.getRuntime().exec("sh");
            }
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(commond + "\n");
            // The trailing exit makes the shell terminate, so both output streams reach end of
            // stream and the read loops below finish.
            os.writeBytes("exit\n");
            os.flush();

            // Standard output is drained on its own thread, so a full pipe cannot block the shell.
            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "INPUT");
            outputGobbler.start();
            //读取错误输出
            BufferedReader errStream = new BufferedReader(new InputStreamReader(process.getErrorStream(),"UTF-8"));
            StringBuffer errbuffer = new StringBuffer();
            String line = "";
            // stderr is read on this thread while the gobbler drains stdout, so neither pipe is
            // left unread.
            while ((line = errStream.readLine()) != null) {
                errbuffer.append(line);
            }
            process.waitFor();
            // Joining after waitFor ensures every stdout line has been logged before the method
            // returns.
            outputGobbler.join();
            process.getOutputStream().close();
            String r = errbuffer.toString();
            // Any stderr text counts as failure, and the exit value is never checked; a command
            // that succeeds but prints a warning to stderr still returns -1.
            if(r != null && r.length()!=0){
                Log.d(TAG, "error = " + r);
                mRetCode = -1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            mRetCode = -1;
        } finally {
            if (process != null) {
                // The process is destroyed in every path, including after an exception.
                process.destroy();
            }
        }
        return mRetCode;
    }
}
