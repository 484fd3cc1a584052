package flipboard.model;

public class MagazineListResult {
}
