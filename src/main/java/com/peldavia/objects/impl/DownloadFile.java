package com.peldavia.objects.impl;

/**
 * A download link of a repository object, kept until it is released.
 */
public class DownloadFile {
    private final int idObject;
    private final String idShare;

    public DownloadFile(int idObject, String idShare) {
        this.idObject = idObject;
        this.idShare = idShare;
    }

    public int getIdObject() {
        return idObject;
    }

    public String getIdShare() {
        return idShare;
    }
}
