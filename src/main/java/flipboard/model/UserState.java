package flipboard.model;

public class UserState {
}
