/*
 * Plain stand-in for the outside network and billing SDK's ScreenManager.
 * There is no network here: the network entry stays off and nothing is ever bought.
 */
package unnamed;

public final class ScreenManager {
    private Object platform;

    public void setPlatform(Object platform) {
        this.platform = platform;
    }

    public boolean isEnabled() {
        return false;
    }

    public static String getDefaultAddress() {
        return null;
    }

    public static String getDefaultText() {
        return null;
    }
}
