package flipboard.model;

import flipboard.service.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's state as the server keeps it: the sections they follow.
 */
public class UserState {
    public boolean success;
    public List<Section> sections = new ArrayList<>();
}
