/*
 * Holds a list of commentary entries under items, null until set.
 */
package flipboard.model.flapresponse;

import flipboard.model.Commentary;

import java.util.List;

public class ContributorsResponse {
    public List<Commentary> items;
}
