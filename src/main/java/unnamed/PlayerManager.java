package unnamed;

/**
 * The one player that owns the media engine now, or null.
 */
public class PlayerManager {
    private static BasePlayer currentPlayer;

    public static BasePlayer getCurrentPlayer() {
        return currentPlayer;
    }

    public static void setCurrentPlayer(BasePlayer player) {
        currentPlayer = player;
    }
}
