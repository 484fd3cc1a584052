package flipboard.model.flapresponse;

public class FlipboardBaseResponse {
}
