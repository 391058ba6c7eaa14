/**
 * Holds a 16-bit parameter id. decode parses the id from the text chunk with NumberParser and
 * always reports 2 consumed; encode writes the id back as two bytes, low byte first.
 */
public class ParameterReference extends ParameterType {

    public short parameterId;

    public int decode(String chunk) {
        parameterId = NumberParser.parse(chunk);
        Logger.defaultLogger.log("MCParameterTypeReferance:Decode iParameterId=" + parameterId, 65536);
        int consumed = 2;
        Logger.defaultLogger.log("MCParameterTypeReferance:Decode m_BaseLocation=" + consumed, 65536);
        return consumed;
    }

    public byte[] encode() {
        Logger.defaultLogger.log("+MCParameterTypeReferance:Encode", 65536);
        // little-endian
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (parameterId & 0x000000ff);
        bytes[1] = (byte) ((parameterId >> 8) & 0x000000ff);
        return bytes;
    }
}
