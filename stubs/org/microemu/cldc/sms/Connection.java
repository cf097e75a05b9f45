/*
 * Stand-in for the phone's SMS billing. MicroEmulator's Connector opens "sms://" through this
 * class. No SMS service runs here, so every message is refused as unpaid; only a test's own call
 * to accept(true) lets messages through. The messages sent are kept in sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
  private static boolean accepting;
  public static final Vector sent = new Vector();
  private String address;

  public static void accept(boolean paid) {
    accepting = paid;
  }

  public javax.microedition.io.Connection open(String name) throws IOException {
    Connection connection = new Connection();
    connection.address = name;
    return connection;
  }

  public Message newMessage(String type) {
    return new TextMessage() {
      private String text;

      public void setPayloadText(String text) {
        this.text = text;
      }

      public String getPayloadText() {
        return this.text;
      }
    };
  }

  public void send(Message message) throws IOException {
    sent.addElement(this.address + " " + ((TextMessage) message).getPayloadText());
    if (!accepting) {
      throw new IOException("unpaid");
    }
  }

  public void close() {
  }
}
