/*
 * Names the file server stores and turns a store plus an id into a relative upload path, a file
 * name and a MIME type.
 */
package com.elvavo.filetransfer;

public class FileServer {

    public enum Store {
        files("files", null),
        video("transcoding", null),
        maaiime("profile", "video"),
        cover("profile", "cover"),
        profile("profile", null);

        String type = null;
        String path = null;
        /**
         * Only getFileName reads this, and only for files and video. It is set through setFilename
         * on the enum constant, which is a single shared instance, so every caller sees the last
         * value set.
         */
        String filename = null;

        Store(String type, String path) {
            this.type = type;
            this.path = path;
        }

        public void setFilename(String name) {
            filename = name;
        }

        public String getPath() {
            return path;
        }

        /**
         * cover and maaiime give type/id/path/ with a trailing slash; maaiime with id u1 gives
         * profile/u1/video/. The other stores have no path and give type/id, such as files/u1 or
         * profile/u1.
         */
        public String appendPath(String id) {
            // type/id/path/
            StringBuilder sb = new StringBuilder()
                    .append(type).append("/")
                    .append(id);
            
            if (path != null)
                return sb.append("/")
                        .append(path).append("/")
                        .toString();
            else
                return sb.toString();
        }

        public String getFileName() {
            String resultFileName = null;

            switch (this) {
                case files:
                case video:
                    resultFileName = filename;
                    break;
                case maaiime:
                    resultFileName = "video.mp4";
                    break;
                case cover:
                    resultFileName = "cover";
                    break;
                case profile:
                    resultFileName = "profileImage";
                    break;
            }
            return resultFileName;
        }
        
        public String getMimeType() {
            // Only maaiime is tagged video/mp4; every other store falls back to
            // application/octet-stream.
            String resultMimeType = "application/octet-stream";
            
            switch(this){
                case maaiime:
                    resultMimeType = "video/mp4";
                    break;
                default:
                    break;
            }
            return resultMimeType;
        }
        
    }
}
