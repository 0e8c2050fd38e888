/*
 * Plugs slim encoding into the Android debugger's connection writer and keeps the inherited
 * writerListener attached to whichever wrapper is current. The codec reference is captured when a
 * SlimWriter is built, so setSlimMap must come before newConnectionWriter for it to take effect.
 */
package org.jivesoftware.smack.elvavo;

import de.measite.smack.AndroidDebugger;

import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.ObservableWriter;

/**
 * Debugger that wraps the connection writer so writerListener sees outgoing text. Anything that is
 * not an ObservableWriter is wrapped in a SlimWriter.
 */
public class ElvavoAndroidDebugger extends AndroidDebugger {
    protected SlimCodec mSlimMap;

    public ElvavoAndroidDebugger(XMPPConnection connection, Writer writer, Reader reader) {
        super(connection, writer, reader);
    }

    @Override
    public Writer newConnectionWriter(Writer writer) {
        // Detaches the listener from the wrapper being replaced, so the old writer stops reporting
        // to it.
        if (this.writer instanceof ObservableWriter)
            ((ObservableWriter)this.writer).removeWriterListener(this.writerListener);
        else if (this.writer instanceof SlimWriter)
            ((SlimWriter)this.writer).removeListener(this.writerListener);

        if (writer instanceof ObservableWriter) {
            ObservableWriter newWriter = new ObservableWriter(writer);
            newWriter.addWriterListener(writerListener);
            this.writer = newWriter;
        } else {
            // The wrapper calls isEnabled on the codec on every write, so mSlimMap needs to be set
            // by then.
            SlimWriter newSlimWriter = new SlimWriter(writer, mSlimMap);
            newSlimWriter.addListener(writerListener);
            this.writer = newSlimWriter;
        }

        return this.writer;
    }

    public void setSlimMap(SlimCodec slimMap) {
        this.mSlimMap = slimMap;
    }
}
