/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.MessageListener.
 */
package javax.wireless.messaging;

public interface MessageListener {
    void notifyIncomingMessage(MessageConnection conn);
}
