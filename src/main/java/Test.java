/**
 * Calls Main.start and prints the value it returns to standard output.
 */
public class Test{

    public static void main(final String argv[]){
        System.out.println(Main.start());
    }

}
