/*
 * Captures standard output while MT.main runs with no arguments, restoring the original stream
 * even if main throws, and expects the trimmed output to be Pair(17, 4).
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MTTest {

  @Test
  void printsPair() {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      MT.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    assertEquals("Pair(17, 4)", buf.toString().strip());
  }
}
