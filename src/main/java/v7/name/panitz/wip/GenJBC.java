/*
 * Generates JVM class files with ASM. Each constructor definition becomes its own class written to
 * name.class, and each function becomes a public static method of a class Main written to
 * Main.class. Expressions leave their value on the operand stack, and function parameters are
 * local slots numbered from 0. Visiting the Program drives everything: it generates the
 * constructor classes, then fills funs and cons before any function body is visited, so calls
 * resolve regardless of the order of the definitions. Each class is built through a writer of its
 * own, made anew in cw.
 */
package v7.name.panitz.wip;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import static org.objectweb.asm.Opcodes.*;

import v7.name.panitz.wip.Tree.*;

public class GenJBC implements Visitor<Void>{

    
    /**
     * The writer of the class being built: ASM's ClassWriter keeps all it was given, so each class
     * gets one of its own from newClassWriter.
     */
    ClassWriter cw;
    /**
     * COMPUTE_MAXS and COMPUTE_FRAMES make ASM derive stack sizes and stack map frames itself, so
     * the fixed visitMaxs(1, 1) arguments below are recomputed.
     */
    ClassWriter newClassWriter(){
        return new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
    }
    
    /**
     * The method being emitted, set by visit(FunDef); expression visits write into it, so they
     * only make sense inside a function body.
     */
    MethodVisitor mv;

    /**
     * Filled by visit(Program) before any body is visited, so that FunCall can tell a function
     * from a constructor.
     */
    Map<String,FunDef> funs;
    Map<String,Integer> vars;
    Map<String,ConDef> cons;

    public GenJBC(final Tree t){}

    public Void visit(final IntLiteral il){
        mv.visitLdcInsn(il.n);
        return null;
    }

    public Void visit(final OpExpr oe){
        // Left then right are pushed, so the instruction consumes the operands in source order.
        oe.lhs.welcome(this);
        oe.rhs.welcome(this);
        switch(oe.op){
        case mult:
            mv.visitInsn(Opcodes.IMUL);
            break;
        case sub:
            mv.visitInsn(Opcodes.ISUB);
            break;
        default: 
            mv.visitInsn(Opcodes.IADD);
            break;
        }
        return null;
    }
    
    /**
     * The descriptor of a function's method, from getJBCType of its parameter and result types,
     * e.g. (LPair;I)I; definition and calls use the same one.
     */
    static String descriptor(final FunDef funDef){
        String args = "";
        for(Tree.Param a:funDef.args)args+=a.getJBCType();
        return "("+args+")"+Param.getJBCType(funDef.type);
    }

    public Void visit(final FunDef funDef){
        mv = cw.visitMethod(ACC_PUBLIC + ACC_STATIC, funDef.name, descriptor(funDef), null, null);
        
        vars = new HashMap<String,Integer>();
        // A static method has no this, so the parameters take slots from 0 in order: f(a,b) gives
        // a slot 0 and b slot 1.
        int i = 0;
        for(Tree.Param a:funDef.args)
            vars.put(a.name,i++);
        
        funDef.body.welcome(this);
        // The body leaves its value on the stack: an int is returned with IRETURN, a data value
        // with ARETURN.
        mv.visitInsn(funDef.type.equals("int") ? IRETURN : ARETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
        
        return null;
    }

    public Void visit(final Program program){
        // The constructor classes are produced before Main's class header is started.
        program.cons.forEach(con ->con.welcome(this));
        cw = newClassWriter();
        cw.visit(V1_8, ACC_PUBLIC + ACC_SUPER, "Main", null, "java/lang/Object", null);
        cw.visitSource("Main.wip",null);
        
        // Both maps are complete before any body is visited, so a function may call itself or one
        // defined later.
        funs = new HashMap<String,FunDef>();
        program.funs.forEach(fun -> funs.put(fun.name,fun));
        cons = new HashMap<String,ConDef>();
        program.cons.forEach(con -> cons.put(con.name,con));
        
        program.funs.forEach(fun -> fun.welcome(this));
        cw.visitEnd();
        // An output failure is passed on as a RuntimeException.
        try{
            FileOutputStream out = new FileOutputStream("Main.class");
            out.write(cw.toByteArray());
            out.close();
        }catch(final Exception e){throw new RuntimeException(e);}
        return null;
    }

    public Void visit(final Variable variable){
        // Only the current function's parameters are in vars; an int is loaded with ILOAD, a data
        // value with ALOAD.
        mv.visitVarInsn(variable.type.equals("int") ? ILOAD : ALOAD, vars.get(variable.name));
        return null;
    }

    public Void visit(final FunCall funCall){
        
        FunDef fun = funs.get(funCall.name);
        // Functions are searched first. A name found only in cons becomes an object construction,
        // and a name found in neither raises a RuntimeException.
        if (fun==null){
            ConDef con = cons.get(funCall.name);
            if (con==null){
                throw new RuntimeException("unkown function name: "+funCall.name);
            }else{
                // NEW then DUP: one reference is used up by the <init> call and the other stays on
                // the stack as the expression's value.
                mv.visitTypeInsn(Opcodes.NEW, con.name);
                mv.visitInsn(DUP);
                funCall.params.forEach (param ->param.welcome(this));

                // Built from the ConDef's field types in the same way as in visit(ConDef), so the
                // call matches the <init> declared there.
                String signature ="(";
                for (Param arg : con.args){
                    signature += arg.getJBCType();
                }

                mv.visitMethodInsn (INVOKESPECIAL,con.name,"<init>",signature+")V", false);

                return null;
            }
        }
        funCall.params.forEach(param -> param.welcome(this));

        mv.visitMethodInsn (INVOKESTATIC,"Main",funCall.name,descriptor(fun),false);
        return null;
    }

    public Void visit(final ConDef conDef){
        
        // The class is named after the constructor and has one public field per argument.
        cw = newClassWriter();
        cw.visit(V1_8, ACC_PUBLIC + ACC_SUPER, conDef.name, null, "java/lang/Object", null);
        cw.visitSource("Main.wip",null);
        
        for (Param a :conDef.args)
            cw.visitField(ACC_PUBLIC, a.name, a.getJBCType(), null, null);

        String signature = "(";
            for (Param arg : conDef.args){
                signature += arg.getJBCType();
            }
        
        // In the constructor, slot 0 holds this and the arguments follow from slot 1; Object's
        // <init> is called on this first.
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", signature+")V", null,null);
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn (INVOKESPECIAL,"java/lang/Object","<init>","()V", false);
        int i = 1;
        for (Param arg : conDef.args){
            mv.visitVarInsn(ALOAD,0);
            // int arguments are loaded with ILOAD and all others as references with ALOAD, and
            // each is stored into the field of the same name and type.
            if (arg.typ.equals("int"))
                mv.visitVarInsn(ILOAD,i);
            else
                mv.visitVarInsn(ALOAD,i);
            mv.visitFieldInsn(PUTFIELD,conDef.name,arg.name,arg.getJBCType());
            i++;
        }
        mv.visitInsn(RETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
        // toString is added before visitEnd closes the class.
        generateToString(cw,conDef);
        cw.visitEnd();
        try{
            // Written as <name>.class; a failure is passed on as a RuntimeException.
            FileOutputStream out = new FileOutputStream(conDef.name+".class");
            out.write(cw.toByteArray());
            out.close();
        }catch(final Exception e){throw new RuntimeException(e);}
        return null;
    }

    private void generateToString(final ClassWriter cw,final ConDef conDef){
        MethodVisitor mv =
            cw.visitMethod(
                    ACC_PUBLIC,
                    "toString", 
                    "()Ljava/lang/String;", null,null);
        // Builds name(f1, f2, ...) in a StringBuffer kept in local slot 1, e.g. a constructor P
        // with int fields 17 and 4 yields P(17, 4).
        mv.visitTypeInsn(Opcodes.NEW,"java/lang/StringBuffer");
        mv.visitInsn(DUP);
        mv.visitMethodInsn (INVOKESPECIAL,"java/lang/StringBuffer","<init>","()V", false);
        mv.visitVarInsn(ASTORE,1);

        mv.visitVarInsn(ALOAD,1);
        mv.visitLdcInsn(conDef.name);
        // append returns the buffer, so each result stays on the stack for the next append, and
        // the last one feeds the toString call.
        mv.visitMethodInsn(
                           INVOKEVIRTUAL,
                           "java/lang/StringBuffer",
                           "append", 
                           "(Ljava/lang/String;)Ljava/lang/StringBuffer;",
                           false);
        mv.visitLdcInsn("(");
        mv.visitMethodInsn(INVOKEVIRTUAL,
                           "java/lang/StringBuffer",
                           "append", 
                           "(Ljava/lang/String;)Ljava/lang/StringBuffer;",
                           false);
        int i = 1;
        for (Param arg : conDef.args){
            // The separator goes only before the second and later fields.
            if (i>1){
                mv.visitLdcInsn(", ");
                mv.visitMethodInsn(INVOKEVIRTUAL,
                                   "java/lang/StringBuffer",
                                   "append", 
                                   "(Ljava/lang/String;)Ljava/lang/StringBuffer;",
                                   false);

            }

            String appended;
            if (arg.typ.equals("int")){
                appended = "I";
            }else{
                appended = "Ljava/lang/Object;";
            }
            mv.visitVarInsn(ALOAD,0);
            // Each field is read with GETFIELD and appended through append(I) for an int, and
            // append(Object) for a data value.
            mv.visitFieldInsn(GETFIELD,conDef.name,arg.name,arg.getJBCType());
            mv.visitMethodInsn(INVOKEVIRTUAL,
                               "java/lang/StringBuffer",
                               "append", 
                               "("+appended+")Ljava/lang/StringBuffer;",
                               false);

            i++;
        }

        mv.visitLdcInsn(")");
        mv.visitMethodInsn(INVOKEVIRTUAL,
                               "java/lang/StringBuffer",
                               "append", 
                               "(Ljava/lang/String;)Ljava/lang/StringBuffer;",
                               false);

        
        // The buffer reference left after the last append is turned into the returned String.
        mv.visitMethodInsn(INVOKEVIRTUAL,
                           "java/lang/StringBuffer",
                           "toString", 
                           "()Ljava/lang/String;", 
                           false);
        
        mv.visitInsn(ARETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
    }

    public Void visit(final Param param){
        return null;
    }

    public Void visit(final FieldSelect fieldSelect){
        // The field is read from the class of the object's type, with the descriptor of the
        // field's type that TypeCheck recorded.
        fieldSelect.o.welcome(this);
        mv.visitFieldInsn(GETFIELD,fieldSelect.o.type,fieldSelect.field,Param.getJBCType(fieldSelect.type));
        return null;
    }

    public Void visit(final IfExpr ifExpr){
        // Zero is false: IFEQ jumps to the else branch, and the first branch skips over it.
        Label elseLabel = new Label();
        Label endLabel = new Label();
        ifExpr.cond.welcome(this);
        mv.visitJumpInsn(IFEQ,elseLabel);
        ifExpr.a1.welcome(this);
        mv.visitJumpInsn(GOTO,endLabel);
        mv.visitLabel(elseLabel);
        ifExpr.a2.welcome(this);
        mv.visitLabel(endLabel);
        return null;
    }

    
        
    

}
