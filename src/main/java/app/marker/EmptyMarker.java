/*
 * Declares a final class with no fields, methods or state.
 */
package app.marker;

/**
 * Only the implicit public no-argument constructor exists; subclassing is forbidden.
 */
public final class EmptyMarker {

}
