/*
 * Simulates a message connection. newMessage hands out text or binary message objects, and send
 * only checks its argument, prints progress lines and pauses for half a second without passing the
 * message anywhere.
 */
package fendavan;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public class MessageConnectionImpl
        implements MessageConnection {
    private final String type;
    private MessageListener listener;
    private static final long TIMER_LENGTH = 500;

    public MessageConnectionImpl(String t) {
        type = t;
        listener = null;

    }

    //创建一条新短信
    public Message newMessage(String msgType) {
        // Only the TEXT_MESSAGE and BINARY_MESSAGE constants produce a message; any other value,
        // including null, returns null.
        if (MessageConnection.TEXT_MESSAGE.equals(msgType)) {
            return new TextMessageImpl(msgType, null);
        } else if (MessageConnection.BINARY_MESSAGE.equals(msgType)) {
            return new BinaryMessageImpl(msgType, null);
        }
        return null;
    }

    //发送短信,可随时调用，至少保证500ms
    public void send(final Message msg)
            throws IOException, InterruptedIOException {
        // A null message fails here with IllegalArgumentException, before any delay.
        if (null == msg) {
            throw new IllegalArgumentException("parameter can not be null");
        }

        System.out.println("开始发送短信,请等待500毫秒...");

        try {
            // An interrupt ends the wait early and is swallowed, so send still prints its
            // completion line and returns normally.
            Thread.sleep(TIMER_LENGTH);
        } catch (InterruptedException e) {

        }

        System.out.println("发送完毕，请查看模拟器所显示的结果");
    } // end of send()

    //关闭连接
    public void close()
            throws IOException {
    }

}
