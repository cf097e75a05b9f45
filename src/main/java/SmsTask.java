import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * An offer bought by SMS: 1 coins for this round, 2 VIP registration, 7 the super upgrade of the
 * well or the truck. It sends one text message and applies the offer when the message goes
 * through, then shows the result.
 */
public final class SmsTask {
  // The slot (2 well, 4 truck) whose super upgrade message 7 offers
  public static int upgradeSlot;
  private final int id;
  private final GameScene scene;

  public SmsTask(int id, GameScene scene) {
    this.id = id;
    this.scene = scene;
  }

  public void process() {
    Game.pendingTask = null;
    boolean paid = true;
    try {
      MessageConnection connection = (MessageConnection) Connector.open("sms://" + Strings.lookup("SMS" + Settings.region));
      TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setPayloadText(String.valueOf(this.id));
      try {
        connection.send(message);
      } finally {
        connection.close();
      }
    } catch (Exception e) {
      paid = false;
    }

    if (paid) {
      if (this.id == 2) {
        Game.extended = true;
        Game.perks[2] = 1;
      } else if (this.id == 1) {
        this.scene.coins += 500;
        this.scene.usedHelp = true;
      } else {
        // Flag 0 or 2 starts the well or truck at level 6, flag 1 or 3 at level 7.
        int flag = upgradeSlot == 2 ? 0 : 2;
        if (Game.superFlags[flag] == 1) {
          Game.superFlags[flag] = 0;
          Game.superFlags[flag + 1] = 1;
        } else if (Game.superFlags[flag + 1] == 0) {
          Game.superFlags[flag] = 1;
        }
      }

      this.scene.owner.saveProgress();
    }

    Game.messageId = this.id == 7 ? (paid ? 8 : 9) : (paid ? 4 : 5);
    Game.paused = true;
  }
}
