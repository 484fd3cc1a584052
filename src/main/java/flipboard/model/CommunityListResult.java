/*
 * An empty class: it has no fields and no methods.
 */
package flipboard.model;

public class CommunityListResult {
}
