/*
 * Declares no fields or methods, so an instance carries no data.
 */
package flipboard.model;

public class AdReportingBodyFlapWrapper {
}
