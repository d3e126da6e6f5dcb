/*
 * Aliases the generated view id class so that code can refer to view ids as ViewIds.
 */
package app.res

typealias ViewIds = com.mirivia.lessines.R.id
