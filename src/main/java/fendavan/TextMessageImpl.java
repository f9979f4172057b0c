/*
 * Holds a text message's destination, body text and creation time. The address and text can be
 * replaced later, but the timestamp is taken once, in the constructor.
 */
package fendavan;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public class TextMessageImpl
        implements TextMessage {

    protected String data;         // 存储的文本内容
    protected String url;          // 目标短信号码
    protected long timeStamp;      // 时间标签

    // 在连接中生成信息的构造函数
    public TextMessageImpl(String addr, String msg) {
        data = msg;
        url = addr;
        timeStamp = System.currentTimeMillis();
    }

    // 设置/获取负载数据
    public String getPayloadText() {
        return data;
    }

    public void setPayloadText(String text) {
        data = text;
    }

    // 设置/获取消息地址
    public String getAddress() {
        return url;
    }

    public void setAddress(String addr) {
        url = addr;
    }

    // 获取消息的时间标签
    public Date getTimestamp() {
        // Builds a new Date on each call from the stored milliseconds.
        return new Date(timeStamp);
    }

}
