/*
 * Feeds small ill-typed programs through the parser and the TypeCheck visitor and compares the
 * exact error messages, spelling included, so any change to a message text must be mirrored here.
 */
package v7.name.panitz.wip;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TypeCheckTest {

  /**
   * Parses with the shared static parser and returns the message of the RuntimeException the check
   * must raise; a program that type-checks fails the test instead.
   */
  static String typeError(String src) throws ParseException {
    Tree.Program p = WIPParserTest.parse(src);
    return assertThrows(RuntimeException.class, () -> p.welcome(new TypeCheck())).getMessage();
  }

  @Test
  void typeErrors() throws ParseException {
    assertEquals("Unkown variable: y", typeError("int f(int x) = y;"));
    assertEquals("Wrong parameter type for function f",
        typeError("data Box(int v); int f(int x) = x; int g() = f(Box(1));"));
    assertEquals("Wrong number of arguments for function f", typeError("int f(int x) = x; int g() = f(1, 2);"));
    assertEquals("unknown field selection on struct type: Box field w",
        typeError("data Box(int v); int f(Box b) = b.w;"));
    assertEquals("wrong result type for function f. Declared type: int Actual type: Box",
        typeError("data Box(int v); int f() = Box(1);"));
    assertEquals("kein int in Bedingung. Typ der Bedingung: Box",
        typeError("data Box(int v); int f(Box b) = if b then 1 else 2;"));
    assertEquals("different types in if branches: int and Box",
        typeError("data Box(int v); int f(int n) = if n then 1 else Box(2);"));
  }
}
