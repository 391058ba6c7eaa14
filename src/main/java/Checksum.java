/**
 * Simple Check Sum Calculator ,it calculates the <b>CRC</b> based on 16 bit
 * word input stream
 */

public class Checksum {

	/**
	 * 
	 * calculateCrc
	 * 
	 * @param pBuff
	 *            input which the crc word will be calculated on
	 * @param bytesLen
	 *            number of Bytes in the input
	 * @return CRC
	 */
	public static int calculateCrc(byte[] pBuff, int bytesLen) {
		Logger.defaultLogger.log("CScu + - CalculateCRC ", 32768);
		return getBufferCrc(pBuff, bytesLen);
	}

	/**
	 * Adds the buffer up as little-endian 16-bit words. Bytes {0x01, 0x02} give 0x0201 = 513. An
	 * empty length returns 0.
	 */
	public static int getBufferCrc(byte[] aBuff, int aBytesLen) {
		Logger.defaultLogger.log("CScu + getBufferCrc ", 32768);
		int calcCrc = 0;
		int leftBytesNum;
		int pChar = 0;
		int _BYTES_PER_WORD = 2;

		Logger.defaultLogger.log("CScu getBufferCrc wordsNum= " + aBytesLen, 32768);

		leftBytesNum = aBytesLen % _BYTES_PER_WORD;

		Logger.defaultLogger.log("CScu getBufferCrc leftBytesNum= " + leftBytesNum, 32768);

		pChar = aBytesLen * _BYTES_PER_WORD;

		Logger.defaultLogger.log("CScu getBufferCrc pChar= " + pChar, 32768);

		// The loop runs over every byte. A length larger than the array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < aBytesLen; i++) {
			int intTemp;
			// Odd indexes are the high byte of a word, so they are shifted up by 8.
			if (i % 2 == 1) {
				byte temp = aBuff[i];
				Logger.defaultLogger.log("CScu temp= " + temp, 32768);
				intTemp = temp << 8;
				Logger.defaultLogger.log("CScu intTemp= " + intTemp, 32768);
				if (intTemp < 0) {
					// Makes the high byte unsigned: byte -1 gives -256, and adding 65536 gives
					// 65280 (0xFF00).
					intTemp = intTemp + 65536;
					Logger.defaultLogger.log("CScu Normalized intTemp= " + intTemp, 32768);
				}
			} else {
				intTemp = aBuff[i];
				Logger.defaultLogger.log("CScu % 0 intTemp= " + intTemp, 32768);
				if (intTemp < 0) {
					// Makes the low byte unsigned: byte -1 becomes 255.
					intTemp = intTemp + 256;
					Logger.defaultLogger.log("CScu Normalized intTemp= " + intTemp, 32768);
				}
			}
			// The sum is not masked to 16 bits. Two words of 0xFFFF give 0x1FFFE.
			calcCrc += intTemp;
			Logger.defaultLogger.log("CScu crc= " + calcCrc, 32768);
		}

		Logger.defaultLogger.log("CScu pLastChars ", 32768);

		Logger.defaultLogger.log("CScu - getBufferCrc ", 32768);

		return calcCrc;
	}
}
