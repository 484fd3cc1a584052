/*
 * Declares an empty marker interface with no members to implement.
 */
package app.cards

interface CardItemMarker
