/* Runs a program compiled to main.s: calls its start() and prints the value it returns. */
#include <stdio.h>

long start(void);

int main(void){
  printf("%ld\n", start());
  return 0;
}
