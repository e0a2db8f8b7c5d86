/*
 * Holder for a CAN reply, with its id, its data array and a length count.
 */
package com.lorbezo.API.util;

public class CanResponseBean {

    //-------------私有变量------------//
    //can回复命令的ID
    private long canid;
    //can回复命令的数据
    private byte[] data;
    //can回复命令的有效字节偏移
    private int dataLen;

    //------------公有函数-------------//
    public CanResponseBean(long canid, int dataLen, byte[] data) {
        this.canid = canid;
        // The array is stored as passed, not copied, and dataLen is not checked against
        // data.length.
        this.data = data;
        this.dataLen = dataLen;
    }

    public long getCanid() {
        return canid;
    }

    public byte[] getData() {
        return data;
    }

    public int getDataLen() {
        return dataLen;
    }

}
