package flipboard.model.flapresponse;

public class AddFavoritesResponse {
}
