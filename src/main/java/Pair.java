/**
 * Two values, printed the way the compiler's data classes print themselves: Pair(17, 4).
 */
class Pair<A,B>{

  final A a;
  final B b;

  Pair(final A a,final B b){
    this.a = a;
    this.b = b;
  }

  @Override
  public String toString(){
    return "Pair(" + a + ", " + b + ")";
  }

}
