package flipboard.model;

public class UserCommsResponse {
}
