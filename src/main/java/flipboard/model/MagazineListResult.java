/*
 * Holds a list of magazines; the list is null until assigned.
 */
package flipboard.model;

import com.flipboard.data.models.Magazine;

import java.util.List;

public class MagazineListResult {
    public List<Magazine> magazines;
}
