package elritec.apps.oneminute.api;

/**
 * A registered user, as users/register answers.
 */
public class User {
    private String id;
    private String sessionToken;

    public String getId() {
        return id;
    }

    public String getSessionToken() {
        return sessionToken;
    }
}
