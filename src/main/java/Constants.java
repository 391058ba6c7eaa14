/** Service ids. */
public class Constants {

    public static final byte[] TWITTER_SERVICE_ID = { 9 };
}
