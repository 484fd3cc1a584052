/*
 * Declares no fields, so an instance carries no response data.
 */
package flipboard.model.flapresponse;

public class BlockedUsersResponse {
}
