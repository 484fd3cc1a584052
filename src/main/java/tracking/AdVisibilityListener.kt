/*
 * Makes visibility.AdVisibilityListener usable under the tracking package.
 */
package tracking

/**
 * An alias, not a new type: values pass freely between both names.
 */
typealias AdVisibilityListener = visibility.AdVisibilityListener
