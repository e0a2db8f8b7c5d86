/*
 * Finds serial device files by reading the kernel tty driver list and keeping drivers whose last
 * column is "serial". For each such driver, it collects every /dev entry whose absolute path
 * starts with the node column. getAllDevicesPath flattens the matches of all drivers into path
 * strings. If the driver list cannot be read, it returns an empty list.
 */
package com.lorbezo.API.peripheral.uart;

import android.util.Log;

import com.lorbezo.API.util.Util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class UartNode {

    /**
     * 列出系统所有串口驱动：
     * 读取 /proc/tty/drivers, 只保留类型为 serial 的驱动
     */
    private Vector<Driver> listSerialDrivers() throws IOException {
        Vector<Driver> devices = new Vector<Driver>();
        LineNumberReader r = new LineNumberReader(new FileReader("/proc/tty/drivers"));
        String l;
        while((l = r.readLine()) != null) {
            // The driver name comes from the fixed-width first 21 columns, trimmed, because the
            // name itself may contain spaces.
            String driverName = l.substring(0, 0x15).trim();

            //格式：驱动名  节点  主设备号  次设备号范围  类型
            String[] w = l.split(" +");
            // Fields are counted from the end so names with spaces still line up: "serial
            // /dev/ttyS   4 64-111 serial" splits into 5 fields, the type is w[4] and the node is
            // w[1], "/dev/ttyS".
            if((w.length >= 5) && w[w.length - 1].equals("serial")) {
                Log.d(Util.TAG, "found serial driver " + driverName + " on node " + w[w.length -4]);
                devices.add(new Driver(driverName, w[w.length - 4]));
            }
        }
        r.close();
        return devices;
    }

    /**
     * 获取所有串口设备路径
     *
     * @return 串口设备
     */
    public List<String> getAllDevicesPath() {
        List<String> devices = new ArrayList<>();
        try {
            // listSerialDrivers finishes reading the file before iteration starts, so an
            // IOException leaves the result list empty.
            Iterator<Driver> driversIter = listSerialDrivers().iterator();
            while(driversIter.hasNext()) {
                Driver driver = driversIter.next();
                Iterator<File> devicesIter = driver.getDevices().iterator();
                while(devicesIter.hasNext()) {
                    File device = devicesIter.next();
                    devices.add(device.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return devices;
    }

    /**
     * Inner class pairing a driver name with the device-node prefix taken from the driver list.
     */
    public class Driver {
        private String nodePrefix;   //节点前缀
        private String driverName;  //设备名

        public Driver(String driverName, String deviceRoot) {
            this.driverName = driverName;
            this.nodePrefix = deviceRoot;
        }

        //获取设备名称
        public String getName(){
            return this.driverName;
        }

        //通过串口驱动获取该串口下的所有设备
        public Vector<File> getDevices(){
            Vector<File> devices = new Vector<File>();
            File dev_dir = new File("/dev");
            File[] candicates = dev_dir.listFiles();
            for(int i = 0; i < candicates.length; i++) {
                //匹配以驱动节点为前缀的设备文件
                if(candicates[i].getAbsolutePath().startsWith(nodePrefix)) {
                    Log.d(Util.TAG, "found new device: " + candicates[i]);
                    devices.add(candicates[i]);
                }
            }
            return devices;
        }
    }

}
