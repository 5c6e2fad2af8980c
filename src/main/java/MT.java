/**
 * Prints a Pair built from 17 and 4 to standard output.
 */
class MT{


  public static void main(final String argv[]){
    System.out.println(new Pair<Integer,Integer>(17,4));
  }

}
