/*
 * Four-argument function type; operator invoke allows call syntax f(a, b, c, d).
 */
package app.functions

interface QuaternaryFunction<in P1,in P2,in P3,in P4,out R>: Function<R> {
    operator fun invoke(first: P1, second: P2, third: P3, fourth: P4): R
}
