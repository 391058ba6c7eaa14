/*
 * Stand-in for the JSR-135 RecordControl, which MicroEmulator does not have: the four methods the
 * recorder calls. The capture player of the stand-in Manager implements it.
 */
package javax.microedition.media.control;

import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface RecordControl extends Control {

    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord() throws MediaException;

    void commit() throws java.io.IOException;
}
