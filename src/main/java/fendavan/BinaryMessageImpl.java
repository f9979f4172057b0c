/*
 * Holds a binary message's destination, payload bytes and creation time in plain fields. The
 * setters can replace the address and payload at any time, but the timestamp is fixed when the
 * constructor runs.
 */
package fendavan;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;

final class BinaryMessageImpl
        implements BinaryMessage {
    protected byte[] payloadData; // 存储的二进制数据
    protected String address;     // 目标短信号码
    protected long timestamp;     // 创建的时间标签

    protected BinaryMessageImpl(String addr, byte[] data) {
        payloadData = data;
        address = addr;
        timestamp = System.currentTimeMillis();
    }

    /**
     * Returns the held array itself, so any change the caller makes to it shows in the message.
     */
    public final byte[] getPayloadData() {
        return payloadData;
    }

    public final void setPayloadData(byte[] data) {
        payloadData = data;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String addr) {
        address = addr;
    }

    public final Date getTimestamp() {
        return new Date(timestamp);
    }
}
