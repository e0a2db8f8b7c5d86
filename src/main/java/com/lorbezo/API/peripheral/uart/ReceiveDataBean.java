/*
 * Holds one chunk of serial data: a private copy of the bytes read, the node path and a receive
 * timestamp.
 */
package com.lorbezo.API.peripheral.uart;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReceiveDataBean {

    public byte[] mReceiveData;
    public String mReceiveTime;
    public String mNode;

    public ReceiveDataBean(String node, byte[] data, int length) {
        mNode = node;
        mReceiveData = new byte[length];
        // Only the first length bytes are copied, so the caller may reuse its buffer; for example,
        // a 32-byte buffer holding 5 bytes gives a 5-byte array.
        System.arraycopy(data, 0, mReceiveData, 0, length);
        // Stamped when the bean is built, in HH:mm:ss form (24-hour).
        mReceiveTime = new SimpleDateFormat("HH:mm:ss", Locale.CHINESE).format(new Date());
    }

}
