/*
 * Emits x86-64 assembly in AT&T syntax into main.s. Every expression leaves its value in %rax.
 * Callers push arguments left to right, and a function reads them at fixed offsets from %rbp.
 * Visiting the Program writes the constructors first and the functions after them, and finish must
 * be called last to append a final ret and close the file. Tail-recursive calls, marked beforehand
 * on FunCall nodes, overwrite the current arguments and jump back to the function's entry label
 * instead of calling.
 */
package v7.name.panitz.wip;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import v7.name.panitz.wip.Tree.*;

public class GenCode implements Visitor<Void>{

    /**
     * Opened by the constructor; it stays null if opening fails, and every visit writes through
     * it.
     */
    Writer w;

    /**
     * Byte offset from %rbp of each parameter of the function being emitted; rebuilt for each
     * FunDef.
     */
    Map<String,Integer> vars;
    int label=0;
    /**
     * Each call yields a fresh label, .L0, .L1 and so on, by advancing the counter.
     */
    String nextLabel(){
        return ".L" + label++;
    }
    
    public GenCode(){
        try{
            // FileWriter truncates any existing main.s.
            w = new FileWriter("main.s");

        }catch(final IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Must come after all visits: it appends a ret line and closes the writer, after which further
     * writes fail.
     */
    void finish(){
        try{
            w.write("  ret\n");
            w.close();
        }catch(final IOException e){
            e.printStackTrace();
        }
    }

    public Void visit(final IntLiteral il){
        try{
            // For example, il.n = 5 emits movq $5, %rax.
            w.write("  movq $" + il.n + ", %rax\n");

        }catch(final IOException e){
            e.printStackTrace();
        }
        return null;
    }

    public Void visit(final OpExpr oe){
        try{
            // The right operand is evaluated first and saved on the stack, so the left operand may
            // freely reuse %rax and %rbx. Popping it into %rbx then makes %rax op %rbx compute lhs
            // op rhs, which matters for subq: a - b becomes %rax - %rbx.
            oe.rhs.welcome(this);
            w.write("  pushq %rax\n");
            oe.lhs.welcome(this);
            w.write("  popq %rbx\n");
            switch(oe.op){
            case mult:
                w.write("  imulq %rbx, %rax\n");
                break;
            case sub:
                w.write("  subq %rbx, %rax\n");
                break;
            default:
                w.write("  addq %rbx, %rax\n");
                break;
            }
        }catch(final IOException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Emits a function that allocates 8 bytes per field and copies each stack-passed argument into
     * that block, so the block's pointer is left in %rax by malloc.
     */
    public Void visit(final ConDef conDef){
        try{
            w.append("\n");
            w.append("  .globl " + conDef.name + "\n");
            w.append("  .type " + conDef.name + ", @function\n\n");
            w.append(conDef.name + ":\n");
            w.append("  pushq %rbp\n");
            w.append("  movq %rsp, %rbp\n");
            // Three fields give malloc(24); the size goes into %edi, the first integer argument
            // register.
            w.append("  movl	$" + 8*conDef.args.size() + ", %edi\n");
            w.append("  call	malloc@PLT\n");
            // Arguments were pushed left to right, so the first one sits highest. With n
            // arguments, argument k (from 0) is at (n+1-k)*8(%rbp), above the saved %rbp at 0 and
            // the return address at 8. For n = 2 the first is at 24 and the second at 16.
            int i = conDef.args.size()+1;
            int j=0;
            for(Tree.Param a:conDef.args){
                w.append("  movq	" + i--*8 + "(%rbp), %rdx\n");
                // Field k is stored at byte 8k of the block, the layout that FieldSelect reads
                // with 8*nr.
                w.append("  movq	%rdx, " + j + "(%rax)\n");
                j+=8;
            }
                
            w.append("  movq %rbp, %rsp\n");
            w.append("  popq %rbp\n");
            w.append("  ret\n\n");
        }catch(final Exception e){

        }
        return null;
    }
    
    private FunDef currentFun;
    public Void visit(final FunDef funDef){
        currentFun=funDef;
        try{
            w.append("\n");
            w.append("  .globl " + funDef.name + "\n");
            w.append("  .type " + funDef.name + ", @function\n\n");
            w.append(funDef.name + ":\n");
            w.append("  pushq %rbp\n");
            w.append("  movq %rsp, %rbp\n");
            // This local label follows the prologue, so a tail-recursive jump reruns the body in
            // the same frame without pushing a new one.
            w.append(".L" + funDef.name + ":\n");
            vars = new HashMap<String,Integer>();
            // Uses the same offsets as ConDef: for f(a,b), a maps to 24 and b to 16.
            int i = funDef.args.size()+1;
            for(Tree.Param a:funDef.args)
                vars.put(a.name,i--*8);
            
            funDef.body.welcome(this);
            w.append("  movq %rbp, %rsp\n");
            w.append("  popq %rbp\n");
            w.append("  ret\n\n");
        }catch(final IOException e){
            e.printStackTrace();
        }
        return null;
    }

    public Void visit(final Program program){
        // Constructors are written before functions, all into the one file.
        program.cons.forEach(con ->con.welcome(this));
        program.funs.forEach(fun ->fun.welcome(this));
        return null;
    }

    public Void visit(final Variable variable){
        try{
            // Loads the parameter from the %rbp offset recorded in visit(FunDef).
            w.append("  movq " + vars.get(variable.name) + "(%rbp), %rax\n");

        }catch(final IOException e){
            e.printStackTrace();
        }
        return null;
    }

    public Void visit(final FunCall funCall){
        // Each argument is computed into %rax and pushed, so after the loop the last argument is
        // on top of the stack.
        funCall.params.forEach(param -> {param.welcome(this);
                                        try{
                                        w.append("  pushq %rax\n");
                                        }catch(final IOException e1){
                                                e1.printStackTrace();
                                        }});
        try{
            if (funCall.isTailRecursive){
                // The pops undo the pushes last first. For two arguments the last goes to 16(%rbp)
                // and the first to 24(%rbp), overwriting the current parameters exactly where
                // visit(FunDef) placed them. This needs as many arguments as the function has
                // parameters.
                for(int i = 0;i<funCall.params.size();i++){
                    w.append("  popq %rax\n");
                    w.append("  movq %rax, " + (2+i)*8 + "(%rbp)\n");

                }
                // Jumps to the .Lname label emitted after the prologue; the return skips the call
                // path below.
                w.append("  jmp .L" + funCall.name + "\n");
                return null;
            }else{
                w.append("  call " + funCall.name + "\n");
                // The caller removes its pushed arguments, 8 bytes each.
                w.append("  addq $" + 8*funCall.params.size() + ", %rsp\n");
            }

        }catch(final IOException e){
            e.printStackTrace();
        }
        return null;
    }

    public Void visit(final Param param){
        return null;
    }

    public Void visit(final FieldSelect fieldSelect){
        fieldSelect.o.welcome(this);
        try{
           // The object pointer is in %rax, and field nr is read at 8*nr, e.g. nr = 2 loads
           // 16(%rax).
           w.append("  movq	" + 8*fieldSelect.nr + "(%rax), %rax\n");
        }catch(final IOException e){
            e.printStackTrace();
        }
        return null;
    }

    public Void visit(final IfExpr ifExpr){
        ifExpr.cond.welcome(this);
        // Both labels are drawn after the condition is emitted but before either branch, so nested
        // ifs inside the branches get different numbers.
        String endLabel=nextLabel();
        String falseLabel=nextLabel();
        
        try{
            // Zero counts as false and jumps to the second branch; any other value runs a1, then
            // skips over a2.
            w.append("  cmpq	$0, %rax\n");
            w.append("  je	" + falseLabel + "\n");
            ifExpr.a1.welcome(this);
            w.append("  jmp	" + endLabel + "\n");
            w.append(falseLabel + ":\n");
            ifExpr.a2.welcome(this);
            w.append(endLabel + ":\n");
            
        }catch(final IOException e){
            e.printStackTrace();
        }
        return null;
    }

    
    

}
