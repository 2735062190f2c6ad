package driver.insoftdev.androidpassenger.managers;

/**
 * The client's favourite places. The login asks for them to be loaded; nothing in the app keeps or
 * shows any yet.
 */
public class FavoritesManager {
    private static final FavoritesManager INSTANCE = new FavoritesManager();

    public static FavoritesManager getInstance() {
        return INSTANCE;
    }

    public void loadFavorites() {
        // Nothing to load: no screen reads favourites and the company server keeps none.
    }
}
