/**
 * This class represents Prefixed struct and the operation performed on it.
 * Prefixed is an array represented by fixed size count and its content.
 */
public class PrefixedString extends BufferItem {

	public String text;

	/**
	 * read the next bytes as a Prefixed string
	 * 
	 * @param buffer
	 *            buffer to read the string from
	 * @return number of bytes read
	 */
	@Override
    public int readFrom(String buffer) {
		int offset = 0;

		// Read the length.
		short length = NumberParser.parseShort(buffer);
		// The 2-byte length counts characters of the encoded text, not of the decoded text.
		offset += 2;

		text = buffer.substring(offset, offset + length);
		text = TextCodec.decode(text.getBytes());

		offset += length;
		// The return value is the total bytes consumed: 2 plus the length.
		return offset; // the operation succeed
	}

	/**
	 * write the object to a buffer and return it.
	 * 
	 * @return byte array representing the current object
	 */
	@Override
    public byte[] toBytes() {
		String enc_text=null;
		short len=0;
		
		if (text== null) {
			// Null text is written as just the two length bytes, both zero.
			len = 0 ;
		} else {
			enc_text= TextCodec.encode(text.toCharArray());
			// Encoded text longer than 32767 wraps negative in the cast, and the allocation below
			// throws.
			len = (short)enc_text.length();
		}
		
		byte[] buffer = new byte[2 + len];
		// The length is written low byte first. Encoded length 5 gives {5, 0}, followed by 5
		// bytes, 7 in total.
		buffer[0] = (byte) (len & 0xFF);
		buffer[1] = (byte) ((len >> 8) & 0xFF);
		if (enc_text != null)
			System.arraycopy(enc_text.getBytes(), 0, buffer, 2, enc_text.length());
		return buffer;
	} // end of 'PrefixedString::toBytes()' function
}
