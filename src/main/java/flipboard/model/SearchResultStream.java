package flipboard.model;

public class SearchResultStream {
}
