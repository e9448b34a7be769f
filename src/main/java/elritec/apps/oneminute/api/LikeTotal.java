package elritec.apps.oneminute.api;

/**
 * The likes that the user's posts got, as likes.json answers.
 */
public class LikeTotal {
    private int total;

    public int getTotal() {
        return total;
    }
}
