/*
 * Stand-in for the phone's SMS billing: the part of the Wireless Messaging API (JSR 120) that
 * SmsTask uses. MicroEmulator ships no WMA; see org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
  void setPayloadText(String text);

  String getPayloadText();
}
