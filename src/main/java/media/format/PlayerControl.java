package media.format;

/**
 * The base type of app.player.PlayerController. Nothing calls its own members, so it declares
 * none.
 */
public interface PlayerControl {
}
