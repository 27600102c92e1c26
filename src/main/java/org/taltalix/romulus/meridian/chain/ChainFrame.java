package org.taltalix.romulus.meridian.chain;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;

/**
 * Holds a Chain's name and uri, and the content uris.
 */
public class ChainFrame implements Parcelable {
    /**
     * Frame with an empty uri, empty name and empty list, so none of its fields are null.
     */
    public static class Null extends ChainFrame {
        public Null() {
            super(Uri.EMPTY, "", new ArrayList<Uri>());
        }
    }

    protected Uri chainUri;
    protected String chainName;
    protected ArrayList<Uri> contentUris = new ArrayList<>();

    /**
     * Tag written before the list, telling the parcel reader whether the uris are inline or in the
     * cache file.
     */
    public static final int LIST_ARRAY = 1;
    public static final int LIST_FILE = 2;

    public static final Parcelable.Creator<ChainFrame> CREATOR = new Parcelable.Creator<ChainFrame>() {
        @Override
        public ChainFrame createFromParcel(Parcel source) {
            return new ChainFrame(source);
        }

        @Override
        public ChainFrame[] newArray(int size) {
            return new ChainFrame[size];
        }
    };

    public ChainFrame(Uri chainUri, String chainName, ArrayList<Uri> contentUris) {
        this.chainUri = chainUri;
        this.chainName = chainName;
        this.contentUris = contentUris;
    }

    // Constructor used by CREATOR to rebuild the object from a parcel
    private ChainFrame(Parcel in) {
        // Fields are read in the same order writeToParcel writes them: uri, name, mode, then list
        // (or its cache file's key).
        // Changing one side alone breaks unparceling.
        chainUri = Uri.parse(in.readString());
        chainName = in.readString();
        int listMode = in.readInt();
        // An unknown mode leaves contentUris as the empty list from its initializer.
        switch (listMode) {
            case LIST_ARRAY:
                // Read parcel as ArrayList
                ArrayList<String> list = new ArrayList<String>();
                in.readStringList(list);
                // Convert back to an ArrayList of Uris
                contentUris = new ArrayList<Uri>();
                for (String s : list) {
                    contentUris.add(Uri.parse(s));
                }
                break;
            case LIST_FILE:
                // Read parcel as external file
                // The file is named by the hash of the list it holds, which the parcel carries.
                int key = in.readInt();
                try {
                    // Read file
                    String lineInFile;
                    contentUris = new ArrayList<Uri>();
                    BufferedReader br = new BufferedReader(new FileReader(getChainTempFile(key)));
                    lineInFile = br.readLine();
                    while (lineInFile != null) {
                        contentUris.add(Uri.parse(lineInFile));
                        lineInFile = br.readLine();
                    }
                    br.close();

                } catch (IOException e) {
                    throw new RuntimeException("Can't load chain from cache file "
                            + getChainTempFile(key).getAbsolutePath());
                }
        }
    }

    /**
     * A path in the app cache directory for each list hash, so frames with other lists don't
     * overwrite each other's file.
     */
    private static File getChainTempFile(int key) {
        return new File(ApplicationInstance.getContext().getCacheDir().getPath() + "/chain" + key + ".tmp");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chainUri.toString());
        dest.writeString(chainName);
        // Lists over 200 uris go to a cache file to keep the parcel small: 200 uris stay inline,
        // 201 go to the file.
        if (contentUris.size() > 200) {
            // List is too long, write it to external file
            dest.writeInt(LIST_FILE);
            dest.writeInt(contentUris.hashCode());
            File file = getChainTempFile(contentUris.hashCode());
            try {
                // Save file
                BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                for (Uri u : contentUris) {
                    bw.write(u.toString() + "\n");
                }
                bw.close();
            } catch (IOException e) {
                throw new RuntimeException("Can't save chain to cache file "
                        + file.getAbsolutePath());
            }
        } else {
            // List is short enough, write it in parcel
            dest.writeInt(LIST_ARRAY);
            // Convert to an ArrayList of strings
            ArrayList<String> list = new ArrayList<String>();
            for (Uri u : contentUris) {
                list.add(u.toString());
            }
            dest.writeStringList(list);
        }
    }

    public Uri getChainUri() {
        return chainUri;
    }

    public String getChainName() {
        return chainName;
    }

    public ArrayList<Uri> getContentUris() {
        return contentUris;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getName());
        sb.append("{name:");
        sb.append(chainName);
        sb.append(", uris size=");
        sb.append(contentUris.size());
        sb.append(", content=[");
        for (Uri uri: contentUris) {
            sb.append(uri.toString());
        }
        sb.append("]}");
        return sb.toString();
    }
}
