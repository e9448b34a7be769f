/*
 * Gson-mapped page of feed posts, with the key used to request the next page.
 */
package elritec.apps.oneminute.api;

import java.util.List;

public class BaseFeedResponse {
    public String pagingKey;
    public List<HomeFeedItem> posts;
}
