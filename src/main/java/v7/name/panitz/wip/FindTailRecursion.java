/*
 * Marks every FunCall in tail position that calls the function whose body is being walked, by
 * setting its isTailRecursive flag. Visiting the Program visits each FunDef, which records its
 * name in currentFun before walking its body. Only IfExpr branches are descended into, so a call
 * is reached only at the body's root or inside a chain of if branches. Calls inside operators,
 * conditions or arguments are never marked.
 */
package v7.name.panitz.wip;

import v7.name.panitz.wip.Tree.*;

public class FindTailRecursion implements Visitor<Void>{

    public Void visit(final IntLiteral il){
        return null;
    }

    public Void visit(final OpExpr oe){
        return null;
    }

    /**
     * Must be set by a FunDef visit before any FunCall is visited, otherwise the equals call in
     * visit(FunCall) has no string to run on.
     */
    String currentFun = null;
    public Void visit(final FunDef funDef){
        currentFun = funDef.name;
        funDef.body.welcome(this);
        
        return null;
    }

    public Void visit(final ConDef conDef){
        return null;
    }

    public Void visit(final Param param){
        return null;
    }

    public Void visit(final Program program){
        program.funs.forEach(fun ->fun.welcome(this));
        return null;
    }

    public Void visit(final Variable variable){
        return null;
    }

    public Void visit(final FunCall funCall){

        // The call is marked whatever its arguments are, and its argument expressions are not
        // walked.
        if (currentFun.equals(funCall.name)){
            funCall.isTailRecursive=true;
        }
        return null;
    }

    public Void visit(final FieldSelect fieldSelect){
        return null;
    }

    public Void visit(final IfExpr ifExpr){
        // The condition is skipped because a call there is not in tail position.
        ifExpr.a1.welcome(this);
        ifExpr.a2.welcome(this);
        return null;
    }

    
    

}
