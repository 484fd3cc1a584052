/*
 * Holds in-app messages; ApiClient.getUserComm picks one from results by id.
 */
package flipboard.model;

import java.util.List;

public class UserCommsResponse {
    public List<UserCommsItem> results;
}
