import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Resources as the game reads them: GameHelper.openResource's buffered reader and the icon decoder. */
public class ResourceTest {
  @BeforeClass
  public static void start() {
    Phone.start();
    Phone.pause(); // the loop sleeps while the test reads
  }

  @Test
  public void stringsAcrossTheBufferAndASkippedStart() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    String[] texts = new String[400];
    int[] offsets = new int[400];
    for (int i = 0; i < texts.length; i++) {
      // Lengths vary by 0 to 2 characters, and é and € take 2 and 3 bytes in writeUTF. As a
      // result, strings straddle the 4096-byte buffer edges at changing offsets.
      texts[i] = "line " + i + " caf\u00e9 \u20ac" + "xyz".substring(i % 3);
      offsets[i] = out.size();
      out.writeUTF(texts[i]);
    }
    // Written next to the resource "/i", so openResource finds it by name.
    File file = new File(new File(ResourceTest.class.getResource("/i").toURI()).getParentFile(), "stringtest");
    try (FileOutputStream f = new FileOutputStream(file)) {
      f.write(bytes.toByteArray());
    }
    // More than two buffers, so the reader has to refill at least twice.
    assertTrue(out.size() > 2 * 4096);
    ByteReader reader = GameHelper.openResource("stringtest", 0);
    for (String text : texts)
      assertEquals(text, GameScreen2.readString(reader));
    assertNull(GameScreen2.readString(reader));
    // a start offset past the first buffer is skipped on the first refill
    reader = GameHelper.openResource("stringtest", offsets[300]);
    assertEquals(texts[300], GameScreen2.readString(reader));
    assertEquals(texts[301], GameScreen2.readString(reader));
    // a start past the end leaves nothing to read
    assertNull(GameScreen2.readString(GameHelper.openResource("stringtest", out.size() + 5000)));
    assertNull(GameHelper.openResource("no such file", 0));
  }

  @Test
  public void iconGroupDecodesToImagesOfTheirSizeAndColour() {
    GameScreen2.loadScreen(0);
    Image icon = GameScreen.icons[GameScreen.configShorts[53] + 1]; // g0's second icon: 14x14 of 0x4060A0
    assertEquals(14, icon.getWidth());
    assertEquals(14, icon.getHeight());
    int[] argb = new int[14 * 14];
    icon.getRGB(argb, 0, 14, 0, 0, 14, 14);
    for (int pixel : argb)
      assertEquals(0xFF4060A0, pixel);
  }
}
