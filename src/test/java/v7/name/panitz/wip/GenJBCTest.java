/*
 * Runs a WipC-compiled data program in a separate JVM, and checks that class files which cannot be
 * written are reported as a RuntimeException.
 */
package v7.name.panitz.wip;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/** Compiles with WipC in surefire's working directory under target/, then runs Test.java against Main. */
class GenJBCTest {

  @Test
  void compiledProgramRunsOnTheJVM() throws Exception {
    // start() calls mk(Box(4)); b.v - 3 is 1, so the then branch builds Pair(fac(4), b), which is
    // Pair(24, Box(4)).
    Files.writeString(Path.of("data.wip"),
        "data Box(int v);\n"
            + "data Pair(int a, Box b);\n"
            + "int fac(int n) = if n then n * fac(n - 1) else 1;\n"
            + "Pair mk(Box b) = if b.v - 3 then Pair(fac(b.v), b) else Pair(0, Box(0));\n"
            + "Pair start() = mk(Box(4));\n");
    WipC.main(new String[] {"data.wip"});
    // The working directory is under target/, so Test.java is located from the basedir property
    // instead.
    String test = Path.of(System.getProperty("basedir"), "src/main/java/Test.java").toString();
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", ".", "-d", ".", test));
    // Stderr is merged into stdout so that a failure in the child JVM shows up in the compared
    // text.
    Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", ".", "Test").redirectErrorStream(true).start();
    assertEquals("Pair(24, Box(4))", new String(run.getInputStream().readAllBytes()).strip());
  }

  @Test
  void failedWritesAreReported() throws Exception {
    // A directory named Blocked.class makes writing the class file for the constructor Blocked
    // fail.
    Files.createDirectories(Path.of("Blocked.class"));
    Tree.Program data = new Tree.Program(List.of(new Tree.ConDef("Blocked", List.of())), List.of());
    assertThrows(RuntimeException.class, () -> data.welcome(new GenJBC(data)));
    // A Main.class file left by the first test must be removed before a directory can take its
    // name, which makes writing Main fail.
    Files.deleteIfExists(Path.of("Main.class"));
    Path main = Files.createDirectory(Path.of("Main.class"));
    Tree.Program none = new Tree.Program(List.of(), List.of());
    try {
      assertThrows(RuntimeException.class, () -> none.welcome(new GenJBC(none)));
    } finally {
      Files.delete(main);
    }
  }
}
