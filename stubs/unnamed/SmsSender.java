/*
 * Stand-in for the SMS billing SDK's sender (package unnamed), written from its caller
 * ArchiveData. It sends the text through fendavan.MessageConnectionImpl off the caller's thread,
 * then tells its listener the purchase is not paid: this stand-in never reports paid.
 */
package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender {
    private final SmsListener listener;
    private MessageConnection connection;

    public SmsSender(SmsListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the connection; throws ClassNotFoundException when no messaging classes are present.
     */
    public void open(String url) throws ClassNotFoundException {
        Class.forName("javax.wireless.messaging.MessageConnection");
        connection = new fendavan.MessageConnectionImpl(url);
    }

    public void send(final String address, final String text, Object unused) {
        new Thread() {
            public void run() {
                try {
                    TextMessage msg = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    msg.setAddress(address);
                    msg.setPayloadText(text);
                    connection.send(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.finishPurchase(false);
            }
        }.start();
    }
}
