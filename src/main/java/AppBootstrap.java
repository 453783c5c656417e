import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the promotion service the game starts with (an ad service, not rebuilt here). It
 * keeps the MIDlet, starts the one PlatformRequester and turns the promotion on when the app
 * descriptor carries a link under the property Promo-URL. Screen 80 hands that link to the phone.
 */
public final class AppBootstrap {

    static boolean promoEnabled = false;
    static String promoLink = null;
    static MIDlet midlet = null;

    public static void start(MIDlet owner) {
        midlet = owner;
        new PlatformRequester(owner);
        promoLink = owner.getAppProperty("Promo-URL");
        promoEnabled = promoLink != null && promoLink.length() > 0;
    }
}
