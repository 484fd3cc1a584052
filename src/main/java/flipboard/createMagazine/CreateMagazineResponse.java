/*
 * Holds the result of a magazine creation request: a success flag and the magazine.
 */
package flipboard.createMagazine;

import com.flipboard.data.models.Magazine;

public class CreateMagazineResponse {
    public boolean success;
    public Magazine magazine;
}
