package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/** The user's boards (custom feeds made of sections), or the one board asked for. */
public class BoardsResponse {
    public List<Board> results = new ArrayList<>();

    /** A board: the sections it is made of, and its version, which each change must name. */
    public static class Board {
        public String remoteid;
        public String boardId;
        public String title;
        public int version;
        public List<FeedSectionLink> subsections = new ArrayList<>();
    }
}
