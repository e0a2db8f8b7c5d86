/*
 * Callback that the UART receive loop calls with a ReceiveDataBean for each successful read.
 */
package com.lorbezo.API.callback;

import com.lorbezo.API.peripheral.uart.ReceiveDataBean;

public interface UartReceiveDataCallback {

    /**
     * 接收到串口数据
     *
     * @param bean 返回bean
     */
    void onReceiveData(ReceiveDataBean bean);

}
