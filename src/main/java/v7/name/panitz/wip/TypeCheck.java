/*
 * Checks types by walking the tree as a Visitor that returns each node's type name and also stores
 * it in the node's type field. A Program first registers every function and constructor by name,
 * so definitions may refer to each other in any order. It then checks constructors before
 * functions. Any mismatch throws a RuntimeException, and types are compared only by string
 * equality.
 */
package v7.name.panitz.wip;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TypeCheck implements Visitor<String> {
  Map<String, Tree.FunDef> funs;
  Map<String, Tree.ConDef> cons;
  Map<String, String> vars;


  @Override
  public String visit(Tree.IntLiteral il) {
    il.type = "int";
    return "int";
  }

  @Override
  public String visit(Tree.OpExpr oe) {
    String lt = oe.lhs.welcome(this);
    String rt = oe.rhs.welcome(this);
    if (!lt.equals("int")) {
      throw new RuntimeException("kein int in Operand. Typ des Operanden: " + lt);
    }
    if (!rt.equals("int")) {
      throw new RuntimeException("kein int in Operand. Typ des Operanden: " + rt);
    }
    oe.type = "int";
    return "int";
  }

  @Override
  public String visit(Tree.FunDef funDef) {
    // A fresh map per function, so only its parameters are in scope; a repeated name keeps its
    // last type.
    vars = new HashMap<>();
    funDef.args.forEach(a -> {
      String t1 = a.typ;
      vars.put(a.name, t1);
      // A type is valid only if it is int or the name of a registered constructor.
      if (!t1.equals("int")&&cons.get(t1)==null) {
        throw new RuntimeException("unknown type: "+ t1);
      }
    });
    String t = funDef.body.welcome(this);
    // The body type must equal the declared return type exactly; an int body in a function
    // declared Point fails.
    if (!t.equals(funDef.type)) {
      throw new RuntimeException("wrong result type for function "+  funDef.name + ". Declared type: "+ funDef.type + " Actual type: "  + t);
    }
    return t;
  }

  @Override
  public String visit(Tree.ConDef conDef) {
    conDef.args.forEach(a -> {
      String t = a.typ;
      if (!t.equals("int")&&cons.get(t)==null) {
        throw new RuntimeException("unknown type: "+ t);
      }
    });
    // A constructor's type is its own name. This must be set before functions are checked, because
    // visit(FunCall) returns con.type.
    conDef.type = conDef.name;
    return conDef.type;
  }

  @Override
  public String visit(Tree.Param param) {
    return null;
  }

  @Override
  public String visit(Tree.Program program) {
    funs = new HashMap<>();
    program.funs.forEach(fun -> funs.put(fun.name, fun));
    cons = new HashMap<>();
    program.cons.forEach(con -> cons.put(con.name, con));
    program.cons.forEach(con -> con.welcome(this));
    program.funs.forEach(fun -> fun.welcome(this));
    return "int";
  }

  @Override
  public String visit(Tree.Variable variable) {
    String t = vars.get(variable.name);
    if (t == null) {
      throw new RuntimeException("Unkown variable: "+variable.name);
    }
    variable.type=t;
    return t;
  }

  @Override
  public String visit(Tree.FunCall funCall) {
    Tree.FunDef fun = funs.get(funCall.name);

    // A function shadows a constructor of the same name.
    if (fun != null) {
      checkParameters(funCall, fun.args);
      return funCall.type = fun.type;
    } else {
      Tree.ConDef con = cons.get(funCall.name);
      if (con != null) {
        checkParameters(funCall, con.args);
        return funCall.type = con.type;
      }
    }
    throw new RuntimeException("unknown function "+ funCall.name);
  }

  private void checkParameters(Tree.FunCall funCall, List<Tree.Param> args) {
    // Counts are compared first so the two iterators below stay in step and params.next() never
    // runs out.
    if (args.size()!=funCall.params.size()) {
      throw new RuntimeException("Wrong number of arguments for function "+funCall.name);
    }
    Iterator<Tree.Param> as = args.iterator();
    Iterator<Tree> params = funCall.params.iterator();
    while (as.hasNext()) {
      Tree.Param arg = as.next();
      Tree param = params.next();
      String pt = param.welcome(this);
      if (!arg.typ.equals(pt)) {
        throw new RuntimeException("Wrong parameter type for function "+funCall.name);
      }
    }
  }

  @Override
  public String visit(Tree.FieldSelect fieldSelect) {
    String ot = fieldSelect.o.welcome(this);
    // The object's type must name a constructor, so int is rejected here.
    Tree.ConDef con = cons.get(ot);
    if (con == null) {
      throw new RuntimeException("field selection on  non struct type: "+ot);
    }
    if (!con.args.stream().anyMatch(arg -> arg.name.equals(fieldSelect.field)))  {
      throw new RuntimeException("unknown field selection on struct type: "+ot + " field " + fieldSelect.field);
    }
    // Records the field's zero-based index; p.y on a constructor with fields x, y sets nr to 1 and
    // returns the type of y.
    int i = 0;
    for (Tree.Param arg: con.args) {
      if (arg.name.equals(fieldSelect.field)) {
       fieldSelect.nr = i;
       return fieldSelect.type = arg.typ;
      }
      i++;
    }
    return null;
  }

  @Override
  public String visit(Tree.IfExpr ifExpr) {
    String ct = ifExpr.cond.welcome(this);
    if (!ct.equals("int")) {
      throw new RuntimeException("kein int in Bedingung. Typ der Bedingung: " + ct);
    }
    String t1 = ifExpr.a1.welcome(this);
    String t2 = ifExpr.a2.welcome(this);
    if (!t1.equals(t2)) {
      throw new RuntimeException("different types in if branches: " + t1 + " and " + t2);
    }
    // The whole expression takes the type of both branches.
    return ifExpr.type = ifExpr.a1.type;
  }
}
