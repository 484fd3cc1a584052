package flipboard.model.flapresponse;

public class RecommendedBoards {
}
