package driver.insoftdev.androidpassenger.managers;

/**
 * The client's favourite places, loaded after login.
 */
public class FavoritesManager {
    private static final FavoritesManager INSTANCE = new FavoritesManager();

    public static FavoritesManager getInstance() {
        return INSTANCE;
    }

    public void loadFavorites() {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
    }
}
