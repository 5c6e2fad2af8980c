/*
 * Checks the parser's output trees: operator precedence and associativity, field selection on a
 * call, how data and function definitions are collected, and the position reported for a syntax
 * error.
 */
package v7.name.panitz.wip;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class WIPParserTest {

  /**
   * Static, so TypeCheckTest, which also parses through this class, shares the same flag within
   * one JVM.
   */
  static boolean constructed = false;

  /** The parser is static: it is constructed once per JVM and re-initialised for each later text. */
  static Tree.Program parse(String src) throws ParseException {
    if (constructed) {
      WIPParser.ReInit(new StringReader(src));
    } else {
      new WIPParser(new StringReader(src));
      constructed = true;
    }
    return WIPParser.startSymbol();
  }

  /**
   * Wraps an expression as the body of a nullary start function and returns that body tree.
   */
  static Tree body(String expr) throws ParseException {
    return parse("int start() = " + expr + ";").funs.get(0).body;
  }

  @Test
  void multBindsTighterAndMinusGoesLeftToRight() throws ParseException {
    // Multiplication binds tighter: 10 - 2 * 3 gives 10 - (2 * 3), which evaluates to 10 - 6 = 4.
    assertEquals("OpExpr [lhs=IntLiteral [n=10], op=sub, rhs=OpExpr [lhs=IntLiteral [n=2], op=mult, rhs=IntLiteral [n=3]]]",
        body("10 - 2 * 3").toString());
    // Subtraction groups to the left: (1 - 2) - 3 is -4, where grouping to the right would give 2.
    assertEquals("OpExpr [lhs=OpExpr [lhs=IntLiteral [n=1], op=sub, rhs=IntLiteral [n=2]], op=sub, rhs=IntLiteral [n=3]]",
        body("1 - 2 - 3").toString());
    assertEquals(4, body("10 - 2 * 3").eval());
    assertEquals(-4, body("1 - 2 - 3").eval1());
  }

  @Test
  void fieldSelectionOnACall() throws ParseException {
    Tree.FieldSelect fs = (Tree.FieldSelect) body("Pair(1, x).b");
    assertEquals("b", fs.field);
    Tree.FunCall call = (Tree.FunCall) fs.o;
    assertEquals("Pair", call.name);
    assertInstanceOf(Tree.Variable.class, call.params.get(1));
  }

  @Test
  void ifExprAndDefinitionsInOrder() throws ParseException {
    // Data and function definitions go into separate lists, each in source order, so E is the
    // second constructor.
    Tree.Program p = parse("data Box(int v); int f(Box b) = if b.v then 1 else f(b); data E(); int start() = 0;");
    assertEquals(2, p.cons.size());
    assertEquals("E", p.cons.get(1).name);
    assertEquals("Box", p.funs.get(0).args.get(0).typ);
    Tree.IfExpr ie = (Tree.IfExpr) p.funs.get(0).body;
    assertInstanceOf(Tree.FieldSelect.class, ie.cond);
    assertInstanceOf(Tree.FunCall.class, ie.a2);
  }

  @Test
  void syntaxErrorGivesLineAndColumn() {
    ParseException e = assertThrows(ParseException.class, () -> parse("int start() =\n  1 + ;"));
    assertTrue(e.getMessage().contains("line 2, column 7"), e.getMessage());
  }
}
