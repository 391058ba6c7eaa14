/**
 * Holds MD5 hashing state: a 64-byte block buffer, a byte count, and four state words set to the
 * standard MD5 initial values; the copy constructor duplicates all three.
 */
public   class Md5Context
{
	public byte[] buffer;
	public long byteCount;
	public int[] state;
	public
	Md5Context()
	{
		buffer = new byte[64];
        byteCount = 0L;
        
		state=new int[4];

		state[0] = 0x67452301;
		state[1] = 0xeFCDAB89;
		state[2] = 0x98BADCFE;
		state[3] = 0x10325476; 
	}
	
	public Md5Context(Md5Context other){
		this();
		for(int i=0;i<buffer.length;i++)
			buffer[i]=other.buffer[i];
		for(int i=0;i<state.length;i++)
			state[i]=other.state[i];
		byteCount=other.byteCount;
	}
}
