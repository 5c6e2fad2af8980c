/*
 * Defines the syntax tree of a small language with integer arithmetic, conditionals, functions and
 * data constructors, all as subclasses of one abstract node. Each node hands itself to the
 * matching Visitor overload through welcome, so passes such as type checking live outside the
 * tree. The type field stays null until such a pass fills it in.
 */
package v7.name.panitz.wip;

import java.util.List;

public abstract class Tree {
  /**
   * Any operator other than mult and sub is evaluated as addition.
   */
  enum Operator {
    mult,
    add,
    sub,
  };
  /**
   * A checking pass fills in the name of the node's type; FunDef instead sets it from its declared
   * return type.
   */
  String type = null;
  int line, column;

  static class IntLiteral extends Tree {
    int n;

    public IntLiteral(int n) {
      this.n = n;
    }

    @Override
    public String toString() {
      return "IntLiteral [n=" + n + "]";
    }

    @Override
    int eval() {
      return n;
    }

    @Override
    <R> R welcome(Visitor<R> v) { return v.visit(this); }
  }

  static class OpExpr extends Tree {
    Tree lhs;

    Operator op;
    Tree rhs;

    public OpExpr(Tree lhs, Operator op, Tree rhs) {
      this.lhs = lhs;
      this.op = op;
      this.rhs = rhs;
    }

    @Override
    public String toString() {
      return "OpExpr [lhs=" + lhs + ", op=" + op + ", rhs=" + rhs + "]";
    }

    @Override
    int eval() {
      // Both operands are evaluated recursively and combined with Java int arithmetic, so overflow
      // wraps. For example, 2 mult 3 yields 6, and add falls to the default branch.
      switch (op) {
        case mult: return lhs.eval() * rhs.eval();
        case sub: return lhs.eval() - rhs.eval();
        default: return lhs.eval() + rhs.eval();
      }
    }

    @Override
    <R> R welcome(Visitor<R> v) { return v.visit(this); }
  }

  static class FunDef  extends Tree {
    String name;
    List<Param> args;
    Tree body;
    public  FunDef(String name, List<Param> args, Tree body, String returnType) {
      this.name = name;
      this.args = args;
      this.body = body;
      this.type = returnType;
    }
    @Override
    <R> R welcome(Visitor<R> v) { return v.visit(this); }

    @Override
    int eval()  {
      return 0;
    }
  }

  /**
   * A named, typed parameter or constructor field. It is not a tree node, so it has no welcome.
   */
  public static class Param {
    String name;
    String typ;
    public Param(String name, String typ) {
      this.name = name;
      this.typ = typ;
    }
    String getJBCType() {
      return getJBCType(typ);
    }
    /** The same mapping for any type name, such as a function's result type. */
    static String getJBCType(String typ) {
      // Only int maps to the primitive descriptor I; any other name becomes an object descriptor,
      // so Point gives LPoint;.
      if (typ.equals("int"))
        return "I";
      return "L"+typ+";";
    }
  }

  public static class ConDef extends Tree {
    String name;
    List<Param> args;

    public ConDef(String image, List<Param> args) {
      this.name = image;
      this.args = args;
    }

    @Override
    <R> R welcome(Visitor<R> v) {
      return v.visit(this);
    }

    @Override
    int eval() {
      return 0;
    }
  }

  public static class Program extends Tree {
    List<ConDef> cons;
    List<FunDef> funs;

    public Program(List<ConDef> cons, List<FunDef> funs) {
      this.cons = cons;
      this.funs = funs;
    }

    @Override
    <R> R welcome(Visitor<R> v) {
      return v.visit(this);
    }

    @Override
    int eval() {
      return 0;
    }
  }

  public static class Variable extends Tree {
    String name;

    public Variable(String name) {
      this.name = name;
    }

    @Override
    <R> R welcome(Visitor<R> v) {
      return v.visit(this);
    }

    @Override
    int eval() {
      return 0;
    }
  }

  public static class FunCall extends Tree {
    String name;
    List<Tree> params;
    public boolean isTailRecursive = false;

    public FunCall(String image, List<Tree> params) {
      this.name = image;
      this.params = params;
    }

    @Override
    <R> R welcome(Visitor<R> v) {
      return v.visit(this);
    }

    @Override
    int eval() {
      return 0;
    }
  }

  public static class FieldSelect extends Tree {
    Tree o;
    String field;
    /**
     * Zero-based position of the field among the constructor's parameters, set by the type
     * checker. Field y of a constructor with fields x, y gets 1.
     */
    int nr = 0;

    public FieldSelect(Tree o, String field) {
      this.o = o;
      this.field = field;
    }

    @Override
    <R> R welcome(Visitor<R> v) {
    return v.visit(this);
    }

    @Override
    int eval() {
      return 0;
    }
  }

  /**
   * Double dispatch: each subclass passes itself, so overload resolution picks the visit method
   * for its own class.
   */
  abstract <R> R welcome(Visitor<R> v);
  
  abstract int eval();
  

  /**
   * Same arithmetic as eval, but done by testing the receiver's class instead of overriding. Any
   * other node, even one nested inside an OpExpr, throws a RuntimeException.
   */
  int eval1() {
    if (this instanceof IntLiteral) {
      Tree.IntLiteral il = (Tree.IntLiteral) this;
      return il.n;
    }
    if (this instanceof OpExpr) {
      Tree.OpExpr oe = (Tree.OpExpr) this;
      switch (oe.op) {
        case mult: return oe.lhs.eval1() * oe.rhs.eval1();
        case sub: return oe.lhs.eval1() - oe.rhs.eval1();
        default: return oe.lhs.eval1() + oe.rhs.eval1();
      }
    }
    throw new RuntimeException();
  }

  static class IfExpr extends Tree {
    Tree cond;
    Tree a1;
    Tree a2;

    public IfExpr(Tree cond, Tree a1, Tree a2) {
      this.cond = cond;
      this.a1 = a1;
      this.a2 = a2;
    }

    @Override
    int eval() {
      return 0;
    }

    @Override
    <R> R welcome(Visitor<R> v) {
      return v.visit(this);
    }

  }
  

  
  
}
