/*
 * Three-argument function type exposing operator invoke, so instances are called like lambdas.
 */
package app.functions

interface TernaryFunction<in P1,in P2,in P3,out R>: Function<R> {
    operator fun invoke(first: P1, second: P2, third: P3): R
}
