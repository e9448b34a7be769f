/*
 * Gson-mapped feed post, which also tracks how many times the current user has liked it, with a
 * factory for a local placeholder of a post that was just uploaded.
 */
package elritec.apps.oneminute.api;

import android.content.Context;

import elritec.apps.oneminute.ImageUploadHelper;
import elritec.apps.oneminute.util.CurrentLocationHelper;

public class HomeFeedItem {

    public String id;
    public String url;
    public int totalLikes;
    public int myLikes;
    public String location;
    public long createdAtMillis;
    public long userId;

    /**
     * Allows at most 3 likes per user and raises the total by one with each like. Example: myLikes
     * 2 and totalLikes 10 become 3 and 11, and the method returns true. At myLikes 3 nothing
     * changes and it returns false.
     */
    public boolean addLike() {
        if (myLikes < 3) {
            myLikes++;
            totalLikes++;
            return true;
        }
        return false;
    }

    public int getMyLikes() {
        return myLikes;
    }

    /**
     * Creates a dummy instance representing newly uploaded post
     */
    public static HomeFeedItem createDummyPostForNewPost(Context context, String id) {
        // Only id, url and location are filled in. The counts, createdAtMillis and userId keep
        // their defaults of 0.
        HomeFeedItem dummy = new HomeFeedItem();
        dummy.id = id;
        // The url is a file: URI of the locally stored image, so the placeholder shows the local
        // copy before the server copy exists.
        dummy.url = new ImageUploadHelper(context).getLocalFile().toURI().toString();
        dummy.location = new CurrentLocationHelper(context).getCurrentLocationName();
        return dummy;
    }
}
