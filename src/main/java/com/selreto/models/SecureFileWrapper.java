package com.selreto.models;

import com.selreto.SecureFileInfo;

/**
 * Extends a FileWrapper so that it can hold SecureFileInfo
 * objects.
 */
public class SecureFileWrapper extends FileWrapper {
    public SecureFileInfo fileInfo;
    /**
     * Nothing in this class sets or checks this value.
     */
    public String sha256Digest;
}
