/*
 * Zero-argument function type; operator invoke lets an instance be called as f().
 */
package app.functions

interface NullaryFunction<out R>: Function<R> {
    operator fun invoke(): R
}
