package flipboard.model;

public class BoardsResponse {
}
