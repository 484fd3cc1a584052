/*
 * Builds usage records: create pairs an action with a category, set stores keyed data and returns
 * the same event so calls chain, and submit appends that event to the shared list. The list holds
 * the event itself, not a copy, so a set made after submit changes the recorded entry. The enums
 * fix which actions, categories, data keys and method or type values an event can name.
 */
package flipboard.toolbox.usage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A usage event: an action in a category with its data. Submitted events are kept in order in
 * {@link #submitted}, the app's one record of its usage.
 */
public class UsageEvent {
    public enum EventAction {
        enter, exit, open_helpshift_chat, tap_item_overflow, tap_view_on_web, tap_report, show_less,
        report, tap_show_less, tap_action, use_preloaded_data, share_image_data, ad_placed
    }

    public enum EventCategory {
        general, user_comm, item, section
    }

    public enum CommonEventData {
        type, url, method, nav_from, section_id, refer_url, target_id, accept, display_style,
        item_type, page_num, success, number_items, view_count, item_id, service
    }

    public enum EventDataType {
        adjust_deep_link, add_to_home, create_account
    }

    public enum MethodEventData {
        existing_user, new_user, personalize, overflow_menu, cover, home_carousel, anonymous_user,
        magazine_view
    }

    /**
     * Single add calls are thread-safe through the synchronized wrapper, but code that iterates
     * the list must hold the list's own lock.
     */
    public static final List<UsageEvent> submitted = Collections.synchronizedList(new ArrayList<UsageEvent>());

    public final EventAction action;
    public final EventCategory category;
    /**
     * EnumMap keeps keys in the enum's declared order, so type always prints before url whatever
     * order set used; setting a key again replaces its value.
     */
    public final Map<CommonEventData, Object> data = new EnumMap<>(CommonEventData.class);

    private UsageEvent(EventAction action, EventCategory category) {
        this.action = action;
        this.category = category;
    }

    public static UsageEvent create(EventAction action, EventCategory category) {
        return new UsageEvent(action, category);
    }

    public UsageEvent set(CommonEventData key, Object value) {
        data.put(key, value);
        return this;
    }

    public void submit() {
        submitted.add(this);
    }

    @Override
    public String toString() {
        // Example: category item, action tap_action and type promote_to_cover give
        // "item/tap_action {type=promote_to_cover}".
        return category + "/" + action + " " + data;
    }
}
