/*
 * One visit overload per node kind, chosen by each Tree's welcome; Param, though not a Tree, gets
 * its own.
 */
package v7.name.panitz.wip;

public interface Visitor<R> {
  public R visit(Tree.IntLiteral node);
  R visit(Tree.OpExpr node);
  public R visit(Tree.FunDef node);

  R visit(Tree.ConDef node);
  R visit(Tree.Param node);

  public R visit(Tree.Program node);
  public R visit(Tree.Variable node);

  public R visit(Tree.FunCall funCall);

  R visit(Tree.FieldSelect fieldSelect);

  public R visit(Tree.IfExpr ifExpr);

}
