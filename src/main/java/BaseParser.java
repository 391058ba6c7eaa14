public abstract class BaseParser {

    /** Returns the number of characters consumed. */
    public abstract int parse(String stream);
}
