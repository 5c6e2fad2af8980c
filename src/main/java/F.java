/**
 * Tail-recursive factorial: facAcc(1,3) multiplies 3, 2 and 1 into the accumulator, giving 6.
 */
class F{

    static int facAcc(final int acc,final int n){
        return 
            (0==n)
            ?acc
            :facAcc(acc*n,n-1);
    }
             
}
