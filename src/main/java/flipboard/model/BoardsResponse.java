package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer about boards: the boards asked for, created or changed.
 */
public class BoardsResponse {
    public boolean success;
    public String errorcode;
    public List<Board> results = new ArrayList<>();

    /**
     * A board: a custom feed made of sections (its subsections) and of sections set as filters,
     * with its ranking ("personalized" or "age"). version counts its changes; a change names it.
     */
    public static class Board {
        public String boardId;
        public String remoteid;
        public String title;
        public String description;
        public int version;
        public String ranking;
        public List<FeedSectionLink> subsections = new ArrayList<>();
        public List<FeedSectionLink> inclusions;
        public List<FeedSectionLink> exclusions;
    }
}
