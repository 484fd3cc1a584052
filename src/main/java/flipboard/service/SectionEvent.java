package flipboard.service;

/**
 * A section's follow state changed; read {@link Section#isFollowing()} for the new one.
 */
public class SectionEvent {
    public final Section section;

    public SectionEvent(Section section) {
        this.section = section;
    }

    public Section getSection() {
        return section;
    }
}
