/*
 * One-argument function type; operator invoke lets an instance be called as f(value).
 */
package app.functions

interface UnaryFunction<in P1,out R>: Function<R> {
    operator fun invoke(value: P1): R
}
