/*
 * Has neither fields nor methods, so instances hold nothing.
 */
package flipboard.model;

public class ConfigContentGuide {
}
