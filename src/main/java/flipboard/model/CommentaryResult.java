package flipboard.model;

public class CommentaryResult<T> {
}
