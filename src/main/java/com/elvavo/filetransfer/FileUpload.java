/*
 * Uploads a file to an mfs file server in two steps. First an allocate IQ is sent over the
 * connection channel. When a FileServerConfigPacket comes back, a task on the IO executor posts
 * the file as multipart to a URL built from the config URL, the store path and the bare id, with
 * an SSO Authorization header made from the token. A static map keyed by file path, shared by all
 * instances and guarded by locking on itself, holds running tasks so that a second upload of a
 * listed path is refused. Start, progress, errors and the final file URL reach a
 * FileTransferCallback.
 */
package com.elvavo.filetransfer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;
import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.filetransfer.FileAllocateRequest;
import com.elvavo.channel.packet.filetransfer.FileServerConfigPacket;
import com.elvavo.channel.packet.filetransfer.FileServerType;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.json.JsonMapper;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ServiceExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

public class FileUpload {
    private final static String TAG = "FileUpload";

    public enum InternalError {
        /**
         * Codes 900 and 901 are passed to onError when the allocate IQ comes back as an error.
         */
        GENERIC_ERROR(900), FEATURE_NOT_SUPPORT(901);

        private int code = 0;

        private InternalError(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }

    private final ElvavoConnectImpl connection;
    /**
     * Maps a file path to the Future of its upload task. It is static, so it spans every
     * FileUpload, and each access in this class is synchronized on the map itself.
     */
    private final static HashMap<String, Future<?>> uploadTasks;

    static {
        uploadTasks = new HashMap<String, Future<?>>();
    }

    public FileUpload(ElvavoConnectImpl connection) {
        this.connection = connection;
    }

    /**
     * Send Share IQ with specified file server type
     * 
     * @param type
     *            define which kind of file server should be used
     * @param jids
     *            The target jids
     * @param groupId
     *            The group the file is shared in, may be null
     * @param messageType
     *            The type of the message that the file will be using
     * @param isTranscodeFile
     *            Set true if the file needs to be transcoded.
     * @param listener
     *            callback for IQ response
     * @return error code
     */
    private int sendShareRequest(final FileServerType type, final Set<String> jids, final String groupId,
            IM800Message.MessageContentType messageType, boolean isTranscodeFile, final PacketListener listener) {

        ElvavoChannel channel = connection.getChannel();

        // messageType and isTranscodeFile go into the request itself; a null type, jids or groupId
        // just leaves that part out.
        FileAllocateRequest share = new FileAllocateRequest(messageType, isTranscodeFile);

        if (type != null) {
            share.setServerType(type);
        }

        if (jids != null) {
            for (String jid : jids) {
                share.addAddress(MessageElementFactory.MessageAddresses.Type.to, jid);
            }
        }

        if (groupId != null) {
            share.setGroupId(groupId);
        }

        // Without a channel nothing is sent and NOT_CONNECTED_SERVER is returned; otherwise the
        // result of sendIQ is returned and the reply goes to listener.
        if (null == channel) {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        return channel.sendIQ(share, listener);
    }

    public void upload(String id, final FileSource source, IM800Message.MessageContentType contentType, FileServer.Store store, final Set<String> jids, String groupId, boolean isTranscodeFile,
            final FileTransferCallback callback)
    {
        // The file path is the key for spotting duplicates, so two uploads of the same path clash
        // even with different ids or stores.
        final String path = source.getPath();

        final boolean isRunning;
        synchronized (uploadTasks) {
            isRunning = uploadTasks.containsKey(path);
        }
        // A path already in the map is refused at once with an UNKNOWN code and a null source. The
        // map entry is only added once the server's config reply arrives, in onPacketFrom.
        if (isRunning) {
            callback.onError(ElvavoError.UNKNOWN.code(), null);
            return;
        }

        final String uploadId = id;
        final FileServer.Store uploadStore = store;
        final String filePath = path;
        final boolean isTranscodeFileLocal = isTranscodeFile;

        int result = sendShareRequest(FileServerType.mfs, jids, groupId, contentType, isTranscodeFile, new PacketListener() {
            @Override
            public void onPacketReceived(ElvavoBaseIQ packet) {

                ElvavoLog.debug(TAG, "failed to prepare file sharing:" + packet.getPacketError().getMessage());
                // A cancel error with the XMPP condition feature-not-implemented maps to 901, and
                // any other error maps to 900. No map entry exists yet at this stage, so nothing
                // needs removing.
                if (packet.getError().getType() == XMPPError.Type.CANCEL
                        && "feature-not-implemented".equalsIgnoreCase(packet.getError().getCondition()))
                    callback.onError(FileUpload.InternalError.FEATURE_NOT_SUPPORT.getCode(), source);
                else
                    callback.onError(FileUpload.InternalError.GENERIC_ERROR.getCode(), source);
            }

            @Override
            public void onPacketFrom(String from, final ElvavoBaseIQ packet) {

                Runnable task = new Runnable() {

                    @Override
                    public void run() {

                        // A failure before doUpload ends in onError with 401 and a null source;
                        // such failures are a non-config packet, a non-mfs type, a missing token
                        // or a URL that will not parse. Errors inside doUpload are reported by
                        // doUpload itself.
                        boolean isFailed = false;

                        if (packet instanceof FileServerConfigPacket) {
                            ElvavoLog.debug(TAG, "success to prepare file sharing, start to upload file");

                            FileServerConfigPacket configPacket = (FileServerConfigPacket) packet;
                            FileServerType type = configPacket.getServerType();
                            
                            String url = null;
                            String token = null;
                            
                            if (FileServerType.mfs.equals(type)) {
                                ElvavoLog.debug(TAG, "mfs Type Upload");

                                url = configPacket.getUrl();
                                token = configPacket.getToken();

                                // Invalid response
                                if (token == null) {
                                    isFailed = true;
                                }

                            } else {
                                // Non-supported type from servers
                                isFailed = true;
                            }

                            URI serviceUrl = null;
                            if (!isFailed) {
                                try {
                                    serviceUrl = new URI(url);
                                } catch (URISyntaxException e) {
                                    ElvavoLog.error(TAG, "file upload URISyntaxException:", e);
                                    serviceUrl = null;
                                }

                                if (null != serviceUrl) {
                                    // The id is cut to its bare address before it goes into the
                                    // store path, so user@host/res becomes user@host.
                                    doUpload(serviceUrl, uploadStore, source, StringUtils.parseBareAddress(uploadId), token, isTranscodeFileLocal, callback);

                                } else {
                                    isFailed = true;
                                }
                            }
                        } else {
                            isFailed = true;
                        }

                        if (isFailed) {
                            callback.onError(401, null);
                        }

                        // The entry is removed after both successful and failed uploads, so the
                        // same file can be uploaded again afterwards.
                        ElvavoLog.debug("FileUpload removed upload task from list -- " + filePath);
                        synchronized (uploadTasks) {
                            uploadTasks.remove(filePath);
                        }
                    }
                };

                // submitIo and put run under one lock, and the task's own remove takes the same
                // lock, so the remove cannot run before the put even if the task finishes at once.
                synchronized (uploadTasks) {
                    Future<?> uploadTask = ServiceExecutor.submitIo(task);

                    ElvavoLog.debug("FileUpload added upload task in list -- " + filePath);
                    uploadTasks.put(filePath, uploadTask);
                }
            }
        });

        // This covers only the send step, such as a missing channel; replies are handled by the
        // listener above.
        if (result != ElvavoError.NO_ERROR.code()) {
            callback.onError(result, source);
        }
    }

    /**
     * Runs on the IO thread and blocks until the POST completes. Each outcome is reported to
     * callback when callback is non-null, and the HTTP status is returned, or -1 on a transport
     * failure.
     */
    private int doUpload(final URI serviceUrl, FileServer.Store uploadStore, final FileSource source, String uploadId,
            String token, final boolean isTranscodeFile, final FileTransferCallback callback) {

        BasicHttpParams params = new BasicHttpParams();

        // Set the timeout in milliseconds...
        HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);

        // HttpClientFactory adds the file server schemes and ports from the stored allocations to
        // these params.
        final HttpClient httpclient = HttpClientFactory.createClient(params);
        final HttpPost httppost;
        HttpResponse response = null;

        // Stores the file name on the shared enum constant, where getFileName can read it for
        // files and video.
        uploadStore.setFilename(source.getName());
        // The store path is resolved against the config URL by URI rules. With a base path ending
        // in /v1/, store files and id u1 give /v1/files/u1; a base path /v1 without the slash
        // drops its last segment and gives /files/u1.
        URI uri = serviceUrl.resolve(uploadStore.appendPath(uploadId));
        httppost = new HttpPost(uri);
        ElvavoLog.debug(TAG, "upload url:" + uri);

        if (token != null) {
            final Header header = createAuthHeader(token);
            httppost.setHeader(header);
            ElvavoLog.debug("upload token attached");
        }

        // Transcode: 1 is sent only when transcoding was asked for; otherwise the header is
        // absent.
        if (isTranscodeFile) {
            final Header attach_header = new BasicHeader("Transcode", String.valueOf(1));
            httppost.setHeader(attach_header);
            ElvavoLog.debug("Header for transcode=1");
        }

        ProgressMultipartEntity.ProgressListener listener = new ProgressMultipartEntity.ProgressListener() {
            @Override
            public void onProgress(long transferred) {
                ElvavoLog.debug(TAG, "<CustomMultiPartEntity> transferred bytes:" + transferred + "/" + source.getSize());

                /* Abort the request once the uploading thread has been interrupted. */
                if (Thread.interrupted()) {
                    ElvavoLog.info(TAG, "FileUpload MFS is interrupted");
                    httppost.abort();
                    
                } else {
                    // The count includes multipart headers and boundaries, so it can exceed the
                    // file size; it is capped so the progress reported never goes past the file
                    // size.
                    if (transferred > source.getSize()) {
                        transferred = source.getSize();
                    }
                    if (callback != null) callback.onProgress(transferred);
                }
            }
        };

        ProgressMultipartEntity reqEntity = new ProgressMultipartEntity(listener);
        reqEntity.addPart("file", new FileBody(new File(source.getPath()), uploadStore.getMimeType()) {
                });

        // getContentLength is negative when the entity cannot tell its length, and the file size
        // is used instead.
        long length = reqEntity.getContentLength();

        if (length < 0)
            length = source.getSize();

        if (callback != null) {
            callback.onStart(source, length);
        }

        ElvavoLog.debug(TAG, "FileBody:" + source.getPath());
        httppost.setEntity(reqEntity);

        // A transport failure or an abort reports -1 to onError and returns -1 without reading any
        // response.
        try {
            // Execute the POST method
            response = httpclient.execute(httppost);
        } catch (Exception e) {
            ElvavoLog.error(TAG, "file upload exception in httpClient.execute:", e);
            if (callback != null) {
                callback.onError(-1, source);
            }
            return -1;
        }
        int code = response.getStatusLine().getStatusCode();
        ElvavoLog.debug(TAG, "FileUpload result code:" + code + " line:" + response.getStatusLine());

        // Without a callback the body is neither read nor parsed, and only the status is returned.
        if (callback != null) {
            HttpEntity entity = response.getEntity();
            String sResponse = null;
            InputStream input = null;
            try {
                input = entity.getContent();
                sResponse = readStream(input);
            } catch (Exception e) {
                ElvavoLog.error(TAG, "", e);
            } finally {
                if (input != null)
                    try {
                        input.close();
                    } catch (IOException e) {
                        ElvavoLog.error(TAG, "", e);
                    }
            }

            // A body that cannot be read turns the code into 204, so even a 200 reply whose body
            // fails to read ends in onError(204). Only 200 counts as success below.
            if (sResponse == null)
                code = 204; // No Content

            if (200 == code) {
                Map<String, String> response_map = parseResponse(sResponse);
                String id = response_map.get("fileId");

                // The file URL is always built with the files store, whatever store was uploaded
                // to: id f1 gives files/f1 resolved against the config URL. With no fileId in the
                // JSON the URL is null, and the whole parsed map is passed on as headers.
                callback.onResult(code, id == null ? null : serviceUrl.resolve(FileServer.Store.files.appendPath(id)).toString(), source, response_map);
            } else {
                callback.onError(code, source);
            }
        }

        return code;
    }

    /**
     * Builds a ELVAVO-SSO Authorization value holding the quoted token, account id and device id;
     * the value starts with a space.
     */
    public static Header createAuthHeader(String token) {
        // The account id comes from the user database and the device id from the connection
        // singleton, not from a FileUpload instance, which lets FileSharing call this statically
        // too.
        String _aid = ElvavoDatabase.User.ACCOUNT_ID.value();
        String _did = ElvavoConnectImpl.getInstance().getConnectionSettings().getDeviceId();
        StringBuilder sb = new StringBuilder();
        sb.append(" ELVAVO-SSO token=\"").append(token).append("\"");
        sb.append(", ");
        sb.append("aid=\"").append(_aid).append("\"");
        sb.append(", ");
        sb.append("did=\"").append(_did).append("\"");

        final Header attach_header = new BasicHeader("Authorization", sb.toString());
        ElvavoLog.debug("Header for post created");

        return attach_header;
    }

    /**
     * Reads the stream to its end, 1024 chars at a time, into a string using the platform default
     * charset, and closes it even if reading fails; a null stream gives null.
     */
    public static String readStream(InputStream is) throws IOException {
        String sResponse = null;
        if (is != null) {
            try {
                Writer writer = new StringWriter();

                char[] buffer = new char[1024];

                Reader reader = new BufferedReader(new InputStreamReader(is));

                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
                sResponse = writer.toString();

            } finally {
                if (is != null)
                    is.close();
            }
        } else {
            if (is != null)
                is.close();
        }
        return sResponse;
    }

    @Nonnull
    public static Map<String, String> parseResponse(final String response) {

        Map<String, String> map;

        try {
            final TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
            };

            map = JsonMapper.getMapper().readValue(response, typeRef);

        } catch (Exception e) {
            ElvavoLog.error(TAG, "parseResponse Exception:", e);

            map = Maps.newHashMap();
        }

        return map;
    }
}
