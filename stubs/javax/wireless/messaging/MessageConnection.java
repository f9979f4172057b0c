/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.MessageConnection, with the
 * two message type names and the members package fendavan implements.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

public interface MessageConnection {
    String TEXT_MESSAGE = "text";
    String BINARY_MESSAGE = "binary";

    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;

    void close() throws IOException;
}
