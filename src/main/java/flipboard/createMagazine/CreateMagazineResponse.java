package flipboard.createMagazine;

public class CreateMagazineResponse {
}
