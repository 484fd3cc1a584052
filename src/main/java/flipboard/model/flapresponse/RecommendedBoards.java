package flipboard.model.flapresponse;

import flipboard.model.TopicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The topics the server suggests making boards of.
 */
public class RecommendedBoards {
    public boolean success;
    public List<TopicInfo> results = new ArrayList<>();
}
