// Stand-in for the debugger of the Android port of Smack that the fork used (can't be had): it
// wraps the connection's reader and writer and logs what goes in and out through the switches of
// de.measite.smack.b. Its reader, writer and listeners are protected for subclasses that rewrap
// the writer (ElvavoAndroidDebugger).
package de.measite.smack;

import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.util.ObservableReader;
import org.jivesoftware.smack.util.ObservableWriter;
import org.jivesoftware.smack.util.ReaderListener;
import org.jivesoftware.smack.util.WriterListener;

public class AndroidDebugger implements SmackDebugger {
    private static final String TAG = "SMACK";

    protected final XMPPConnection connection;
    protected Writer writer;
    protected Reader reader;
    protected ReaderListener readerListener;
    protected WriterListener writerListener;

    public AndroidDebugger(XMPPConnection connection, Writer writer, Reader reader) {
        this.connection = connection;
        readerListener = new ReaderListener() {
            public void read(String str) {
                b.log(TAG, "RCV  (" + AndroidDebugger.this.connection.hashCode() + "): " + str);
            }
        };
        writerListener = new WriterListener() {
            public void write(String str) {
                b.log(TAG, "SENT (" + AndroidDebugger.this.connection.hashCode() + "): " + str);
            }
        };
        ObservableReader debugReader = new ObservableReader(reader);
        debugReader.addReaderListener(readerListener);
        this.reader = debugReader;
        ObservableWriter debugWriter = new ObservableWriter(writer);
        debugWriter.addWriterListener(writerListener);
        this.writer = debugWriter;
    }

    @Override
    public Reader newConnectionReader(Reader newReader) {
        if (reader instanceof ObservableReader) {
            ((ObservableReader) reader).removeReaderListener(readerListener);
        }
        ObservableReader debugReader = new ObservableReader(newReader);
        debugReader.addReaderListener(readerListener);
        reader = debugReader;
        return reader;
    }

    @Override
    public Writer newConnectionWriter(Writer newWriter) {
        if (writer instanceof ObservableWriter) {
            ((ObservableWriter) writer).removeWriterListener(writerListener);
        }
        ObservableWriter debugWriter = new ObservableWriter(newWriter);
        debugWriter.addWriterListener(writerListener);
        writer = debugWriter;
        return writer;
    }

    @Override
    public void userHasLogged(String user) {
        // Only logs the user; Smack's console-style debugger also adds a connection listener here
        // that logs closes and reconnections.
        b.log(TAG, "User logged (" + connection.hashCode() + "): " + user);
    }

    @Override
    public Reader getReader() {
        return reader;
    }

    @Override
    public Writer getWriter() {
        return writer;
    }

    @Override
    public PacketListener getReaderListener() {
        // Null here, so no listener logs parsed incoming packets; Smack's console-style debuggers
        // return a packet listener that does.
        return null;
    }

    @Override
    public PacketListener getWriterListener() {
        return null;
    }
}
