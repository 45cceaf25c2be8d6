package com.selreto.models;

import android.net.Uri;

/**
 * Wraps the required information to display any type of file.
 */

public class FileWrapper {
    // The display name (filename.extension) of the file
    public String filename;
    // The size of the content
    public long fileSize;
    // The URI to the content
    public Uri fileUri;
    // The icon for the file
    public int fileIconResourceId;
    // The mime type, if known. May be null.
    public String mimeType;
}
