/*
 * Makes rxutil.RxUtils reachable from the utils package under the same name.
 */
package utils

typealias RxUtils = rxutil.RxUtils
