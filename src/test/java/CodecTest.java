/*
 * Unit tests for the message codecs and small helpers. Each codec test encodes a value, checks the
 * exact bytes, then decodes a String built one char per byte by chars and prefixed, checking the
 * fields read back and how many chars were consumed. Further tests cover the checksum, copying of
 * Md5Context, ListenerDispatcher's handling of a throwing listener, and Logger's queued and
 * buffered output.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.Test;

public class CodecTest {

    private static String chars(int... b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            s.append((char) (b[i] & 0xFF));
        }
        return s.toString();
    }

    /**
     * Turns an encoded PrefixedString into a String through the platform default charset; the
     * callers here pass only ASCII text, so each byte becomes one char.
     */
    private static String prefixed(String text) {
        PrefixedString p = new PrefixedString();
        p.text = text;
        return new String(p.toBytes());
    }

    @Test
    public void prefixedStringWritesEncodedLengthAndReadsTextBack() {
        PrefixedString p = new PrefixedString();
        p.text = "h\u00e9llo";
        byte[] bytes = p.toBytes();
        // The length prefix is 6, not 5, because it counts UTF-8 bytes: h, two bytes for é, then
        // l, l and o. It is written low byte first.
        assertArrayEquals(new byte[] { 6, 0, 'h', (byte) 0xC3, (byte) 0xA9, 'l', 'l', 'o' }, bytes);
        PrefixedString back = new PrefixedString();
        // 8 is the two length bytes plus the six text bytes; the trailing "rest" is left unread.
        assertEquals(8, back.readFrom(new String(bytes) + "rest"));
        assertEquals("h\u00e9llo", back.text);
        // With no text set, only a zero length is written.
        assertArrayEquals(new byte[] { 0, 0 }, new PrefixedString().toBytes());
    }

    @Test
    public void taggedValueRoundTripsTagAndPayload() {
        TaggedValue v = new TaggedValue();
        v.tag = 7;
        PrefixedString text = new PrefixedString();
        text.text = "hi";
        v.payload = text;
        TaggedValue back = new TaggedValue();
        back.payload = new PrefixedString();
        // 5 is one tag byte plus a two-byte length plus the two bytes of "hi"; back.payload is set
        // first so decode has an object to read the payload into.
        assertEquals(5, back.decode(new String(v.encode())));
        assertEquals(7, back.tag);
        assertEquals("hi", ((PrefixedString) back.payload).text);
        // With no payload object, decode reads only the tag byte and leaves the two 9s unread.
        assertEquals(1, new TaggedValue().decode(chars(3, 9, 9)));
    }

    @Test
    public void parameterReferenceIsLittleEndianAndAlwaysTwo() {
        ParameterReference r = new ParameterReference();
        r.parameterId = 0x0102;
        assertArrayEquals(new byte[] { 2, 1 }, r.encode());
        ParameterReference back = new ParameterReference();
        // Exactly two chars are consumed; the 77 after them is left.
        assertEquals(2, back.decode(chars(2, 1, 77)));
        assertEquals(0x0102, back.parameterId);
        // -2 encodes as 0xFE 0xFF and decodes back to -2, so the value is read as a signed 16-bit
        // number.
        r.parameterId = -2;
        assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFF }, r.encode());
        back.decode(chars(0xFE, 0xFF));
        assertEquals(-2, back.parameterId);
    }

    @Test
    public void itemListReadsCountThenValuesAndCountAbove127GivesNone() {
        ItemList list = new ItemList();
        // Layout: count byte 2, then per item a tag byte and a prefixed string (tag 1 "a", tag 2
        // "bc"); the trailing "xyz" must not be consumed.
        String stream = chars(2) + chars(1) + prefixed("a") + chars(2) + prefixed("bc");
        assertEquals(stream.length(), list.parse(stream + "xyz"));
        assertEquals(2, list.items.size());
        assertEquals("bc", ((PrefixedString) ((ValueItem) list.items.elementAt(1)).value.payload).text);
        ItemList none = new ItemList();
        // A count byte of 200 yields no items, and parse stops after that one byte.
        assertEquals(1, none.parse(chars(200) + chars(1) + prefixed("a")));
        assertEquals(0, none.items.size());
    }

    @Test
    public void recordListSkipsTwoReadsCountAndNegativeGivesNone() throws Exception {
        String record = chars(1) + chars(4) + prefixed("x");
        // The two 9s are skipped; 2, 0 is a little-endian count of 2 records, each a one-item
        // list.
        RecordList list = new RecordList(chars(9, 9, 2, 0) + record + record);
        assertEquals(2, list.getEntries().size());
        assertEquals(1, ((RecordItem) list.entries.elementAt(0)).items.size());
        // 0xFF 0xFF gives a count of -1, so no record is read.
        assertEquals(0, new RecordList(chars(9, 9, 0xFF, 0xFF) + record).entries.size());
    }

    @Test
    public void textListDecodesEachStepAfterItsCount() {
        TextListControl control = new TextListControl();
        String stream = chars(2) + prefixed("one") + prefixed("tw\u00f6");
        assertEquals(stream.length(), control.decodeSteps(stream + "zz"));
        assertEquals(2, control.steps.size());
        assertEquals("tw\u00f6", ((TextListItem) control.steps.elementAt(1)).text);
    }

    @Test
    public void checksumSumsLittleEndianWordsUnmasked() {
        // Bytes 1, 2 form the little-endian word 0x0201 = 513.
        assertEquals(513, Checksum.calculateCrc(new byte[] { 1, 2 }, 2));
        // Two words of 0xFFFF sum to 0x1FFFE; bytes are taken unsigned and the sum is not cut to
        // 16 bits.
        assertEquals(0x1FFFE, Checksum.calculateCrc(new byte[] { -1, -1, -1, -1 }, 4));
        assertEquals(0, Checksum.calculateCrc(new byte[0], 0));
    }

    @Test
    public void md5ContextStartsWithStandardStateAndCopiesIndependently() {
        Md5Context c = new Md5Context();
        assertArrayEquals(new int[] { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476 }, c.state);
        c.buffer[0] = 5;
        c.byteCount = 3;
        // The copy gets its own state and buffer arrays, so the writes below leave c unchanged,
        // while byteCount is copied.
        Md5Context copy = new Md5Context(c);
        copy.state[0] = 0;
        copy.buffer[0] = 0;
        assertEquals(0x67452301, c.state[0]);
        assertEquals(5, c.buffer[0]);
        assertEquals(3, copy.byteCount);
        assertNotSame(c.buffer, copy.buffer);
    }

    @Test
    public void dispatcherSkipsFailingListenerAndNamesItsClass() {
        final Vector heard = new Vector();
        ListenerDispatcher d = new ServerLink("127.0.0.1", 1);
        // This listener throws from both overloads; dispatch must still reach the second listener.
        d.addListener(new EventNotifier() {
            public void onEvent(Class c, int e, Object p) {
                throw new RuntimeException("boom");
            }

            public void onEvent(Class c, int e) {
                throw new RuntimeException("boom");
            }
        });
        d.addListener(new EventNotifier() {
            public void onEvent(Class c, int e, Object p) {
                heard.addElement(c.getName() + e + p);
            }

            public void onEvent(Class c, int e) {
                heard.addElement(c.getName() + e);
            }
        });
        // The class passed to listeners is the dispatcher's own class, giving "ServerLink4" and
        // "ServerLink5x".
        d.notifyListeners(4);
        d.notifyListeners(5, "x");
        assertEquals("ServerLink4", heard.elementAt(0));
        assertEquals("ServerLink5x", heard.elementAt(1));
    }

    @Test
    public void loggerQueuesWhileDisabledAndWritesOnEnable() {
        Logger log = new Logger();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        log.output = out;
        // While enabled, log writes at once with a newline.
        log.log("one");
        log.setEnabled(false);
        // While disabled, the message is queued and written when setEnabled(true) runs.
        log.log("two", 4);
        assertEquals("one\n", out.toString());
        log.setEnabled(true);
        assertEquals("one\ntwo\n", out.toString());
        // logBuffered holds text until flushLog.
        log.logBuffered("three", 1);
        assertEquals("one\ntwo\n", out.toString());
        log.flushLog();
        log.logDetail("four", 1);
        assertEquals("one\ntwo\nthree\nfour\n", out.toString());
        log.logBuffered("five", 1);
        // clearLog drops the buffered "five", so the flush that follows writes nothing.
        log.clearLog();
        log.flushLog();
        assertEquals("one\ntwo\nthree\nfour\n", out.toString());
    }
}
