/*
 * Stand-in for the phone's SMS billing: the part of the Wireless Messaging API (JSR 120) that
 * SmsTask uses. MicroEmulator ships no WMA; see org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
  String TEXT_MESSAGE = "text";

  Message newMessage(String type);

  void send(Message message) throws IOException;
}
