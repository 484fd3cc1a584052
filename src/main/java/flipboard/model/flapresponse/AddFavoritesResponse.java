/*
 * Carries only a success flag, which stays false unless set.
 */
package flipboard.model.flapresponse;

public class AddFavoritesResponse {
    public boolean success;
}
