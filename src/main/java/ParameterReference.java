public class ParameterReference extends ParameterType {

    public short parameterId;

    /**
     * Takes the id from the chunk and always reports 2 consumed, matching the two bytes encode
     * writes.
     */
    public int decode(String chunk) {
        int m_BaseLocation = 0;

        parameterId = NumberParser.parse(chunk);
        Logger.defaultLogger.log("MCParameterTypeReferance:Decode iParameterId=" + parameterId, 65536);
        m_BaseLocation = m_BaseLocation + 2;
        Logger.defaultLogger.log("MCParameterTypeReferance:Decode m_BaseLocation=" + m_BaseLocation, 65536);
        return m_BaseLocation;
    }

    public byte[] encode() {
        Logger.defaultLogger.log("+MCParameterTypeReferance:Encode", 65536);
        short l_Tmp = parameterId;
        // little-endian
        byte[] iconc = new byte[2];
        // Low byte first: id 0x0102 encodes as {0x02, 0x01}, and -2 as {0xFE, 0xFF}.
        iconc[0] = (byte) (l_Tmp & 0x000000ff);
        iconc[1] = (byte) ((l_Tmp >> 8) & 0x000000ff);

        for (int j = 0; j < iconc.length; j++) {
        }
        return iconc;
    }
}
