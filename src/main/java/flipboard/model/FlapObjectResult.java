package flipboard.model;

public class FlapObjectResult<T> {
}
