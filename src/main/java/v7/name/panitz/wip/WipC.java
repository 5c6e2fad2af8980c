package v7.name.panitz.wip;

import java.io.FileReader;
import java.util.List;

public class WipC {
  public static void main(String[] args) throws Exception {
    // With no file argument, the program is read from standard input.
    if (args.length==0) {
      System.out.println("type in a program");
      new WIPParser(System.in);
    } else {
      new WIPParser(new FileReader(args[0]));
    }
    // The parser is static: startSymbol reads what the constructor above was given.
    Tree.Program tree = WIPParser.startSymbol();
    System.out.println(tree);
    TypeCheck tc = new TypeCheck();
    // Type checking runs first and fills the type and nr fields on the shared tree.
    tree.welcome(tc);
    // Eval's values are ints, so only a program without data definitions is interpreted.
    if (tree.cons.isEmpty() && tree.funs.stream().anyMatch(f -> f.name.equals("start"))) {
      Eval eval = new Eval();
      tree.welcome(eval);
      System.out.println(new Tree.FunCall("start", List.of()).welcome(eval));
    }
    tree.welcome(new FindTailRecursion());
    GenJBC jbc = new GenJBC(tree);
    tree.welcome(jbc);
    GenCode as = new GenCode();
    tree.welcome(as);
    as.finish();
  }
}
