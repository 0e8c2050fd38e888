/*
 * Prepares sentbox and inbox folders in the app cache, and asks the server for a file server by
 * sending an allocate IQ addressed to the target jids. A file is deleted by first getting an mfs
 * config with a token and then sending an authenticated HTTP DELETE from an IO background task.
 * The delete's outcome goes to a TransferCallback, while the raw IQ replies are passed on to an
 * optional PacketListener.
 */
package com.elvavo.filetransfer;

import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.filetransfer.FileAllocateRequest;
import com.elvavo.channel.packet.filetransfer.FileServerConfigPacket;
import com.elvavo.channel.packet.filetransfer.FileServerType;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.BackgroundTask;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class FileSharing {

    private File sentDir = null;
    private File inboxDir = null;
    private ShareListener shareListener = null;

    private final ElvavoConnectImpl connection;

    /**
     * Folder creation is best effort: the mkdirs result is not checked and any exception is only
     * logged, which can leave the fields null or pointing at missing folders.
     */
    public FileSharing(ElvavoConnectImpl connection) {
        this.connection = connection;

        // Default share directory
        try {
            final File base = this.connection.getContext().getCacheDir();
            sentDir = new File(base, "sentbox");
            if (!sentDir.exists()) {
                sentDir.mkdirs();
            }

            inboxDir = new File(base, "inbox");
            if (!inboxDir.exists()) {
                inboxDir.mkdirs();
            }
        } catch (Exception e) {
            ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
        }
    }

    public interface ShareListener {
    }

    /**
     * Send Share IQ with specified file server type
     * 
     * @param type
     *            define which kind of file server should be used
     * @param jids
     *            The target jids
     * @param listener
     *            callback for IQ response
     * @return error code
     */
    public int shareFiles(final FileServerType type, final Set<String> jids, final PacketListener listener) {
        ElvavoChannel channel = connection.getChannel();

        FileAllocateRequest share = new FileAllocateRequest();

        // A null type leaves the request's default server type, and a null jid set adds no
        // addresses.
        if (type != null) {
            share.setServerType(type);
        }

        if (jids != null) {
            for (String jid : jids) {
                share.addAddress(MessageElementFactory.MessageAddresses.Type.to, jid);
            }
        }

        // The request is built whether or not a channel exists. With no channel nothing is sent
        // and NOT_CONNECTED_SERVER is returned; otherwise the result of sendIQ is returned and the
        // reply goes to listener.
        if (null == channel) {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        } else {
            return channel.sendIQ(share, listener);
        }
    }

    /**
     * Returns the code from shareFiles, so success only means the request was sent; the outcome of
     * the delete arrives later through callback.
     */
    public int deleteFile(@Nonnull String jid, @Nonnull final URL url, @Nonnull final TransferCallback callback, @Nullable final PacketListener listener) {
        // The jid is normalized and sent as the only address of an mfs allocate request.
        String target = ElvavoStringUtils.normalizeJid(jid);
        Set<String> jids = Sets.newHashSetWithExpectedSize(1);
        jids.add(target);

        return shareFiles(FileServerType.mfs, jids, new PacketListener() {
            @Override
            public void onPacketReceived(ElvavoBaseIQ packet) {
                // A reply arriving here is treated as a failure: it is forwarded first, then
                // reported to callback as an UNKNOWN error.
                if (listener != null) listener.onPacketReceived(packet);
                callback.onError(ElvavoError.UNKNOWN.code(), null);
            }

            @Override
            public void onPacketFrom(String from, ElvavoBaseIQ packet) {
                // Only a FileServerConfigPacket starts the delete; any other packet is forwarded
                // without calling callback.
                if (packet instanceof FileServerConfigPacket) {
                    final FileServerConfigPacket configPacket = (FileServerConfigPacket) packet;

                    new BackgroundTask() {
                        @Override
                        public void run() {
                            // Runs on the IO executor, so the callback methods are invoked off the
                            // thread that received the IQ.
                            callback.onStart(null, -1);

                            // code stays UNKNOWN if building or executing the request throws, so
                            // onError then gets that code instead of an HTTP status.
                            int code = ElvavoError.UNKNOWN.code();
                            try {
                                BasicHttpParams params = new BasicHttpParams();

                                // Set the timeout in milliseconds...
                                HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);

                                final HttpClient httpclient = new DefaultHttpClient(params);

                                final HttpDelete httpDel = new HttpDelete(url.toURI());

                                String token = configPacket.getToken();

                                // Without a token the DELETE is sent with no Authorization header.
                                if (token != null) {
                                    final Header header = FileUpload.createAuthHeader(token);
                                    httpDel.setHeader(header);
                                    ElvavoLog.debug("upload token attached");
                                }

                                HttpResponse response = httpclient.execute(httpDel);
                                code = response.getStatusLine().getStatusCode();
                                ElvavoLog.debug("response status code:" + code);

                            } catch (Exception e) {
                                ElvavoLog.error("failed to delete file", e);
                            }

                            // Only status 200 counts as success; any other status, other 2xx codes
                            // included, goes to onError with that status.
                            if (200 == code) {
                                callback.onResult(code, null, null, new HashMap<String, String>());
                            } else {
                                callback.onError(code, null);
                            }
                        }
                    }.submitToIoExecutor();
                }

                // Forwarded after the task is submitted, so listener may see the packet before the
                // delete finishes.
                if (listener != null) listener.onPacketFrom(from, packet);
            }
        });
    }
}
