/*
 * Two-argument function type whose operator invoke lets an instance be called like a lambda, f(a,
 * b).
 */
package app.functions

interface BinaryFunction<in P1,in P2,out R>: Function<R> {
    operator fun invoke(first: P1, second: P2): R
}
