/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.BinaryMessage.
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    byte[] getPayloadData();

    void setPayloadData(byte[] data);
}
