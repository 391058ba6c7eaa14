/**
 * A parameter decoded from a string chunk and encoded back to bytes.
 */
public abstract class ParameterType {

    public abstract int decode(String chunk);

    public abstract byte[] encode();
}
