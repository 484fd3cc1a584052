package flipboard.model.flapresponse;

import flipboard.service.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections on the user's home carousel, in their order.
 */
public class FavoritesResponse {
    public boolean success;
    public List<Section> favorites = new ArrayList<>();
}
