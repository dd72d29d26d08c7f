/*
 * Checks that each Message builder picks its type and writes its elements into the body, and that
 * build() refuses a builder missing its required part. Badge, tile and toast bodies are XML,
 * checked with endsWith so only the text from the root element on is fixed. Raw bodies are checked
 * whole. Each check passes the body as the failure message, so a mismatch prints what was written.
 */
package net.torrevia.wns.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import net.torrevia.wns.server.messages.elements.WnsAudioElement;
import net.torrevia.wns.server.messages.elements.WnsBadgeElement;
import net.torrevia.wns.server.messages.elements.WnsBindingElement;
import net.torrevia.wns.server.messages.elements.WnsCommandElement;
import net.torrevia.wns.server.messages.elements.WnsCommandsElement;
import net.torrevia.wns.server.messages.elements.WnsTextElement;
import net.torrevia.wns.server.messages.elements.WnsToastElement;
import net.torrevia.wns.server.messages.elements.WnsVisualElement;

import org.junit.jupiter.api.Test;

class MessageTest {

  /**
   * Builds a visual with one binding holding one text line with id 1. SenderTest calls this helper
   * too, so changing its output changes what both tests send and expect.
   */
  static WnsVisualElement visual(String template, String line) {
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

  @Test
  void badgeTakesANumberOrAGlyph() {
    // The int overload writes the number as the attribute. The enum overload writes the constant's
    // toString, so NEWMESSAGE comes out as "newMessage".
    Message number = Message.newBadgeBuilder().withValue(7).build();
    assertEquals(Message.Type.BADGE, number.getType());
    assertTrue(number.getBody().endsWith("<badge value=\"7\"/>"), number.getBody());

    Message glyph = Message.newBadgeBuilder().withValue(WnsBadgeElement.Value.NEWMESSAGE).build();
    assertTrue(glyph.getBody().endsWith("<badge value=\"newMessage\"/>"), glyph.getBody());
  }

  @Test
  void tileWritesItsVisualAndNeedsOne() {
    Message tile = Message.newTileBuilder().withVisual(visual("TileSquareText04", "Hello")).build();
    // The constant is used by its name as it stands; the test pins only its string, "wns/tile".
    assertEquals(Message.Type.TITLE, tile.getType());
    assertEquals("wns/tile", tile.getType().toString());
    assertTrue(tile.getBody().endsWith("<tile><visual><binding template=\"TileSquareText04\">"
        + "<text id=\"1\">Hello</text></binding></visual></tile>"), tile.getBody());

    // A tile with no visual fails in build(), before anything can be sent.
    assertThrows(IllegalArgumentException.class, () -> Message.newTileBuilder().build());
  }

  @Test
  void toastWritesEveryPartAndNeedsAVisual() {
    WnsAudioElement audio = new WnsAudioElement();
    audio.src = "ms-winsoundevent:Notification.Looping.Alarm";
    audio.loop = true;
    audio.silent = false;
    WnsCommandElement snooze = new WnsCommandElement();
    snooze.id = "snooze";
    snooze.arguments = "5";
    WnsCommandsElement commands = new WnsCommandsElement();
    commands.scenario = "alarm";
    commands.command = Arrays.asList(snooze);

    Message toast = Message.newToastBuilder()
        .withLaunch("page=1")
        .withDuration(WnsToastElement.Duration.LONG)
        .withVisual(visual("ToastText01", "Wake up"))
        .withAudio(audio)
        .withCommands(commands)
        .build();
    assertEquals(Message.Type.TOAST, toast.getType());
    // The expected text fixes launch before duration, the order visual, audio, commands, and
    // Boolean attributes written as "true" and "false".
    assertTrue(toast.getBody().endsWith("<toast launch=\"page=1\" duration=\"long\">"
        + "<visual><binding template=\"ToastText01\"><text id=\"1\">Wake up</text></binding></visual>"
        + "<audio src=\"ms-winsoundevent:Notification.Looping.Alarm\" loop=\"true\" silent=\"false\"/>"
        + "<commands scenario=\"alarm\"><command id=\"snooze\" arguments=\"5\"/></commands></toast>"),
        toast.getBody());

    // Setting launch does not count; without a visual the toast builder still throws.
    assertThrows(IllegalArgumentException.class, () -> Message.newToastBuilder().withLaunch("x").build());
  }

  @Test
  void rawCarriesItsPayloadAndNeedsOne() {
    Message raw = Message.newRawBuilder().withData("{\"score\":3}").build();
    assertEquals(Message.Type.RAW, raw.getType());
    // serialize() returns the raw payload unchanged, with no XML around it.
    assertEquals("{\"score\":3}", raw.serialize());

    IllegalArgumentException missing =
        assertThrows(IllegalArgumentException.class, () -> Message.newRawBuilder().build());
    // The exact message is pinned, so rewording it in the builder breaks this test.
    assertEquals("You must specify a payload!", missing.getMessage());
  }
}
