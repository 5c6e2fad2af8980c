/*
 * Interprets the expression tree as a visitor in which each visit returns the integer value of its
 * node. Visiting a Program only records the function definitions by name and evaluates nothing, so
 * it must come before any FunCall is visited. A FunCall evaluates its arguments in the caller's
 * scope, binds them to the callee's parameter names in a fresh map, evaluates the body, and then
 * puts the caller's map back.
 */
package v7.name.panitz.wip;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import v7.name.panitz.wip.Tree.*;

public class Eval implements Visitor<Integer>{

    /**
     * Filled by visit(Program); FunCall looks each callee up here by name.
     */
    Map<String,FunDef> funs;
    
    /**
     * The current call's parameter bindings; FunCall replaces this map on entry and restores it on
     * exit.
     */
    Map<String,Integer> vars;

    public Integer visit(final IntLiteral il){
        return il.n;
    }

    public Integer visit(final OpExpr oe){
        switch(oe.op){
        case mult:
            return oe.lhs.welcome(this) * oe.rhs.welcome(this);
        case sub:
            return oe.lhs.welcome(this) - oe.rhs.welcome(this);
        default: 
            return oe.lhs.welcome(this) + oe.rhs.welcome(this);
        }
    }

    public Integer visit(final FunDef funDef){
        return null;
    }

    public Integer visit(final Program program){
        funs = new HashMap<String,FunDef>();
        program.funs.forEach(fun -> funs.put(fun.name,fun));
        return 0;
    }

    public Integer visit(final Variable variable){
        return vars.get(variable.name);
    }

    public Integer visit(final FunCall funCall){
        HashMap<String,Integer> newvars = new HashMap<String,Integer>();
        FunDef fun = funs.get(funCall.name);
        Iterator<Tree> it = funCall.params.iterator();
        // Arguments are evaluated left to right against the caller's vars and are paired with the
        // parameters in order, e.g. calling f(x) with argument y+1 binds x to the caller's y plus
        // 1.
        fun.args.forEach(v -> newvars.put(v.name,it.next().welcome(this)));
        // the caller's variables are needed again once the call returns
        Map<String,Integer> oldVars = vars;
        vars = newvars;
        Integer result = fun.body.welcome(this);
        vars = oldVars;
        return result;
    }

    public Integer visit(final ConDef conDef){
        return null;
    }

    public Integer visit(final Param param){
        return null;
    }

    public Integer visit(final FieldSelect fieldSelect){
        return null;
    }

    public Integer visit(final IfExpr ifExpr){
        // Zero is false, as in GenCode.
        return ifExpr.cond.welcome(this) != 0 ? ifExpr.a1.welcome(this) : ifExpr.a2.welcome(this);
    }
    

}
