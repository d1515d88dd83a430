package com.peldavia.objects.impl;

/**
 * A download link of a repository object, kept until it is released.
 */
public class DownloadFile {
    private final String idShare;

    public DownloadFile(int idObject, String idShare) {
        this.idShare = idShare;
    }

    public String getIdShare() {
        return idShare;
    }
}
