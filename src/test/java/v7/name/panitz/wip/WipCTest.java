/*
 * Compiles a data-free program once before all tests, keeping its console output, then checks the
 * printed result and the generated assembly in main.s.
 */
package v7.name.panitz.wip;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs WipC once, in the working directory under target/ that surefire gives this JVM. */
class WipCTest {

  static String printed;

  @BeforeAll
  static void compile() throws Exception {
    // facAcc(1, 6) yields 720, twice makes 1440, and subtracting 3 * 2 leaves 1434.
    Files.writeString(Path.of("fac.wip"),
        "int facAcc(int acc, int n) = if n then facAcc(acc * n, n - 1) else acc;\n"
            + "int twice(int x) = x + x;\n"
            + "int start() = twice(facAcc(1, 6)) - 3 * 2;\n");
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      WipC.main(new String[] {"fac.wip"});
    } finally {
      System.setOut(out);
    }
    printed = buf.toString();
  }

  @Test
  void interpretsProgramWithoutData() {
    String[] lines = printed.strip().split("\n");
    // Only the final printed line is checked against the result.
    assertEquals("1434", lines[lines.length - 1]);
  }

  @Test
  void tailCallJumpsAndOtherCallsCall() throws Exception {
    String asm = Files.readString(Path.of("main.s"));
    // The slice relies on facAcc being emitted before twice; its self-call in tail position must
    // become a jump to .LfacAcc with no call, while the non-tail call from start stays a call.
    String facAcc = asm.substring(asm.indexOf("facAcc:"), asm.indexOf("twice:"));
    assertTrue(facAcc.contains("  jmp .LfacAcc\n"), asm);
    assertFalse(facAcc.contains("call"), asm);
    assertTrue(asm.substring(asm.indexOf("start:")).contains("  call facAcc\n"), asm);
  }
}
