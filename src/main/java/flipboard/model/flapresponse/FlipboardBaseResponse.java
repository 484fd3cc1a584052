/*
 * Carries only a success flag, which stays false unless set.
 */
package flipboard.model.flapresponse;

public class FlipboardBaseResponse {
    public boolean success;
}
