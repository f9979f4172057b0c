/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.Message, which no Maven
 * Central artifact serves; it holds only the members package fendavan implements.
 */
package javax.wireless.messaging;

import java.util.Date;

public interface Message {
    String getAddress();

    void setAddress(String addr);

    Date getTimestamp();
}
