/*
 * Holds the client's settings, the device and server parameters, and the pending files in one
 * process-wide instance, created lazily by getInstance. The screens read and change this instance
 * directly. The pending list is returned as the live field, so callers that clear or remove
 * entries change it here. Several values use -1 to mean "not set": for folder browsing that leaves
 * the choice to the server parameter. A few helpers derive values such as the locale, the local
 * folder, thumbnail sizes and a file kind code.
 */
package com.peldavia.core;

import android.app.Activity;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.peldavia.BuildConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The preferences of the client: the settings and preference files' values, the device and the
 * server parameters, and the files waiting to be sent.
 * This class is a singleton: use CoreFactory.Prefs() or Configuration.getInstance().
 */
public class Configuration {
    /**
     * Created on the first getInstance call, with no synchronization; every later call returns the
     * same object.
     */
    private static Configuration instance = null;

    // device parameters, read at start-up
    public static String PARAM_DEVICEID = "";
    public static String PARAM_DEVICENAME = "";
    public static String PARAM_DEVICEDESCRIPTION = "";

    // server parameters, overridden by the server configuration on connect
    public static String SPARAM_DEFAULTFOLDER = "";
    /**
     * These defaults apply until a server configuration replaces them; allow flags start at 1 and
     * enforcement at 0.
     */
    public static int SPARAM_KEEPORIGINAL = 1;
    /**
     * Consulted by getCheckAllowFolderBrowse only while the local setting is -1.
     */
    public static int SPARAM_ALLOWFOLDERBROWSE = 1;
    public static int SPARAM_ALLOWREPOSITORY = 1;
    public static int SPARAM_ALLOWVERIFICATION = 1;
    public static int SPARAM_ENFORCEPOLICY = 0;

    // languages of R.array.languages_array, by index
    private static final String[] LANGUAGES = {"en", "it", "de"};

    private String server_address = "";
    /**
     * The default port, used until setPort changes it.
     */
    private int port = 1987;
    private String user = "";
    private String password = "";
    /**
     * Index "0" maps to LANGUAGES[0], "en".
     */
    private String language = "0";
    private String selectedFile = "";
    private String defaultFolder = "";
    /**
     * -1 means not set.
     */
    private int deleteFileProcess = -1;
    /**
     * -1 means not set, which defers to SPARAM_ALLOWFOLDERBROWSE.
     */
    private int allowFolderBrowse = -1;
    private boolean ssl = false;
    /**
     * Kept in append order, so the last entry is the newest file. CameraActivity relies on this
     * when it drops a cancelled capture.
     */
    private List<String> takesFile = new ArrayList<String>();
    /**
     * Kept in step with takesFile. CameraActivity raises and lowers it with each capture, and the
     * screens that send reset it to 0.
     */
    private int num_takePhoto = 0;
    private String selectedRepoFile = "";
    private String selectedUploadFile = "";
    private int indexSelectedWF = 0;
    /**
     * Starts as the build's app name; no setter changes it.
     */
    private String title_upDoc = BuildConfig.APP_NAME;
    private int display_width;
    private int display_height;
    private int thumb_width;
    private int thumb_height;
    private int hThumb_width;
    private int hThumb_height;

    /**
     * Private, so instances come only from getInstance.
     */
    private Configuration() {
    }

    public static Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    public String getServer_address() {
        return server_address;
    }

    public void setServer_address(String server_address) {
        this.server_address = server_address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The index of the language in R.array.languages_array, as text. */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getLanguageFromIndex(String index) {
        // Throws NumberFormatException when the text is not a number.
        return Integer.parseInt(index);
    }

    /** Sets the locale of the stored language on the given resource configuration. */
    public void changeLanguage(android.content.res.Configuration configuration) {
        // For example, "1" gives Locale "it". An index outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
        configuration.locale = new Locale(LANGUAGES[Integer.parseInt(language)]);
    }

    /**
     * The device folder of the files to send: the default folder under the external storage, else
     * the app's folder in DCIM.
     */
    public File getLocalFolder() {
        // An empty setting selects the DCIM subfolder. Otherwise the setting is a path relative to
        // the external storage root: for example, "Scans" gives <external>/Scans.
        if (defaultFolder.isEmpty()) {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Covert + Share");
        }
        return new File(Environment.getExternalStorageDirectory(), defaultFolder);
    }

    public String getSelectedFile() {
        return selectedFile;
    }

    public void setSelectedFile(String selectedFile) {
        this.selectedFile = selectedFile;
    }

    public String getDefaultFolder() {
        return defaultFolder;
    }

    public void setDefaulFolder(String defaultFolder) {
        this.defaultFolder = defaultFolder;
    }

    public int getDeleteFileProcess() {
        return deleteFileProcess;
    }

    public void setDeleteFileProcess(int deleteFileProcess) {
        this.deleteFileProcess = deleteFileProcess;
    }

    public int getAllowFolderBrowse() {
        return allowFolderBrowse;
    }

    public void setAllowFolderBrowse(int allowFolderBrowse) {
        this.allowFolderBrowse = allowFolderBrowse;
    }

    /** A stored -1 leaves the choice to the server; any other stored value allows only when 1. */
    public boolean getCheckAllowFolderBrowse() {
        // For example, with a stored -1 and a server value of 0 the result is false. A stored 0
        // gives false whatever the server says.
        if (allowFolderBrowse == -1) {
            return SPARAM_ALLOWFOLDERBROWSE == 1;
        }
        return allowFolderBrowse == 1;
    }

    public boolean getSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    /** The files waiting to be sent. */
    public List<String> getTakesfile() {
        return takesFile;
    }

    public String getTakeFile(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list.
        return takesFile.get(index);
    }

    public void setTakeFiles(String file) {
        // Appends one file; earlier entries are kept.
        takesFile.add(file);
    }

    public int getNum_takePhoto() {
        return num_takePhoto;
    }

    public void setNum_takePhoto(int num_takePhoto) {
        this.num_takePhoto = num_takePhoto;
    }

    public String getSelectedRepoFile() {
        return selectedRepoFile;
    }

    public void setSelectedRepoFile(String selectedRepoFile) {
        this.selectedRepoFile = selectedRepoFile;
    }

    public String getSelectedUploadFile() {
        return selectedUploadFile;
    }

    public void setSelectedUploadFile(String selectedUploadFile) {
        this.selectedUploadFile = selectedUploadFile;
    }

    public int getIndexSelectedWF() {
        return indexSelectedWF;
    }

    public void setIndexSelectedWF(int indexSelectedWF) {
        this.indexSelectedWF = indexSelectedWF;
    }

    public String getTitle_upDoc() {
        return title_upDoc;
    }

    public int getDisplay_width() {
        return display_width;
    }

    public void setDisplay_width(int display_width) {
        this.display_width = display_width;
    }

    public int getDisplay_height() {
        return display_height;
    }

    public void setDisplay_height(int display_height) {
        this.display_height = display_height;
    }

    public int getThumb_width() {
        return thumb_width;
    }

    public int getThumb_height() {
        return thumb_height;
    }

    public int gethThumb_width() {
        return hThumb_width;
    }

    public int gethThumb_height() {
        return hThumb_height;
    }

    /** Thumbnails take half the screen's width, page images the whole width. */
    public void setScaleDisplay(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Integer division halves both sides: for example, 1080×1920 gives thumbnails of 540×960
        // and page images of 1080×1920. Until this runs, all four sizes read 0.
        thumb_width = metrics.widthPixels / 2;
        thumb_height = metrics.heightPixels / 2;
        hThumb_width = metrics.widthPixels;
        hThumb_height = metrics.heightPixels;
    }

    public String getFileNameFromPath(String path) {
        // With no '/', lastIndexOf returns -1 and the whole string comes back. For example,
        // "dir/a.jpg" gives "a.jpg".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** 0 jpg, 1 png, 2 bmp or gif: the image kinds sent page by page; 3 pdf; 4 anything else. */
    public int getRepoFileTypeFromNameFile(String name) {
        // With no '.', the whole name becomes the extension, so "README" gives "readme" and code
        // 4. Case is ignored: "Scan.JPEG" gives 0.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (extension.equals("jpg") || extension.equals("jpeg")) return 0;
        if (extension.equals("png")) return 1;
        if (extension.equals("bmp") || extension.equals("gif")) return 2;
        if (extension.equals("pdf")) return 3;
        return 4;
    }
}
