/*
 * Sends a badge, a tile, a toast and a raw notification to a channel on the token and
 * notification endpoint at BASE_URL (the stand-in in stubs/, for instance), and prints each Result.
 *
 * Run: java -cp target/classes:$(cat target/classpath.txt) examples/SendNotifications.java BASE_URL CLIENT_ID CLIENT_SECRET
 */

import java.util.Arrays;

import net.torrevia.wns.server.Message;
import net.torrevia.wns.server.Result;
import net.torrevia.wns.server.Sender;
import net.torrevia.wns.server.messages.elements.WnsAudioElement;
import net.torrevia.wns.server.messages.elements.WnsBadgeElement;
import net.torrevia.wns.server.messages.elements.WnsBindingElement;
import net.torrevia.wns.server.messages.elements.WnsTextElement;
import net.torrevia.wns.server.messages.elements.WnsToastElement;
import net.torrevia.wns.server.messages.elements.WnsVisualElement;

public class SendNotifications {

  public static void main(String[] args) throws Exception {
    String base = args[0];
    String channel = base + "/channels/example-device";
    Sender sender = new Sender(args[1], args[2]);
    try {
      // send returns null while no token is set (SenderTest checks this), so the token has to be
      // set before the first send. get() blocks, and it throws if auth fails.
      sender.setAuthToken(sender.auth(base + "/accesstoken.srf").get());

      WnsAudioElement audio = new WnsAudioElement();
      audio.src = "ms-winsoundevent:Notification.Reminder";

      // Only the toast sets the shared X-WNS headers; the other three send none.
      Message[] messages = {
        Message.newBadgeBuilder().withValue(WnsBadgeElement.Value.NEWMESSAGE).build(),
        Message.newTileBuilder().withVisual(visual("TileSquareText04", "3 new messages")).build(),
        Message.newToastBuilder()
            .withLaunch("inbox")
            .withDuration(WnsToastElement.Duration.SHORT)
            .withVisual(visual("ToastText01", "Mail from Ana"))
            .withAudio(audio)
            .withCachePolicy(false)
            .withStatusRequest(true)
            .withTag("mail")
            .withTtl(3600)
            .withSurpressPopup(false)
            .withGroup("inbox")
            .withMatch("type:wns/toast;group=inbox;tag=mail")
            .build(),
        Message.newRawBuilder().withData("{\"unread\":3}").build()
      };
      for (Message message : messages) {
        // The type is passed as the context, so getContext() prints it. get() throws
        // ExecutionException when a send finally fails.
        Result result = sender.send(channel, message, message.getType()).get();
        System.out.println(result.getContext() + " -> success: " + result.isSuccess() + "\n " + result);
      }
    } finally {
      // Stopping ends the client's and the scheduler's threads, so the program exits even on failure.
      sender.stop();
    }
  }

  /**
   * Builds one binding with one text line whose id is 1, the same as MessageTest.visual.
   */
  private static WnsVisualElement visual(String template, String line) {
    WnsTextElement text = new WnsTextElement();
    text.id = 1;
    text.value = line;
    WnsBindingElement binding = new WnsBindingElement();
    binding.template = template;
    binding.text = Arrays.asList(text);
    WnsVisualElement visual = new WnsVisualElement();
    visual.binding = Arrays.asList(binding);
    return visual;
  }
}
