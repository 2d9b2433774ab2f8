/*
 * Keeps one named data archive current on local storage: it asks the server which blob ID is
 * published for blobName, downloads that blob's zip in the background when it differs from the
 * installed one, and extracts it into a per-blob directory when install() is called. A small JSON
 * control file records the downloading blobId and the installedBlobId, and each step re-reads it
 * rather than caching it in a field. currentRequest allows at most one outstanding request, so a
 * version check and a blob download do not overlap. getCurrentDownloadPath() then gives callers
 * the installed blob's directory, or null.
 */
package com.dralato.sdk.internal;

import android.content.Context;
import android.util.Log;

import com.dralato.sdk.internal.util.BGHelpers;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipDownloader {
    private final Context ctx;
    private final String blobName;
    /**
     * Non-null while a request is outstanding; each onComplete clears it first, so a follow-up
     * request, like the blob download started from the version check's callback, is not refused.
     */
    private BGDirectRequest currentRequest;

    /**
     * In-memory copy of the control file: blobId is the blob whose zip is or will be at the
     * download path, and installedBlobId is the one extracted and in use. The fields stay null
     * when the file is absent.
     */
    static class BGDownloadStatus {
        String blobId;
        String installedBlobId;
        String installedBlobRequestURL;
    }

    public ZipDownloader(Context ctx, String blobName) {
        this.ctx = ctx;
        this.blobName = blobName;
        checkForNewDownload();
    }

    /**
     * For blobName "fonts" the paths are bg-data-fonts.zip, bg-download-status-fonts.ctl and
     * data-fonts/<blobId> for an installed tree, each passed with ctx to BGHelpers.
     */
    private String getDownloadZipPath() {
        return "bg-data-" + blobName + ".zip";
    }
    private String getDownloadControlPath() {
        return "bg-download-status-" + blobName + ".ctl";
    }
    public String getCurrentDownloadPath() {
        // Returns null both when nothing was ever installed and when the recorded tree has gone
        // missing, so callers see a single "no data" case.
        String currentBlobId = readDownloadStatus().installedBlobId;
        if (currentBlobId == null)
            return null;

        String result = getDownloadPath(currentBlobId);
        if (!BGHelpers.fileExists(ctx, result)) {
            Log.e("BG", String.format("Data for installedBlobId %s does not exist", currentBlobId));
            return null;
        }
        return result;
    }
    private String getDownloadContainerPath() {
        return  "data-" + blobName;
    }
    private String getDownloadPath(String blobId) {
        return  getDownloadContainerPath() + "/" + blobId;
    }

    private BGDownloadStatus readDownloadStatus() {
        JSONObject data = BGHelpers.loadJsonFromFile(ctx, getDownloadControlPath());
        BGDownloadStatus status = new BGDownloadStatus();
        if (data != null) {
            status.blobId = data.getString("blobId");
            status.installedBlobId = data.getString("installedBlobId");
            status.installedBlobRequestURL = data.getString("installedBlobRequestURL");
        }
        return status;
    }
    private void writeDownloadStatus(BGDownloadStatus status) {
        BGHelpers.saveJsonToFile(ctx, getDownloadControlPath(), JS.obj(
                "blobId", status.blobId,
                "installedBlobId", status.installedBlobId,
                "installedBlobRequestURL", status.installedBlobRequestURL));
    }

    private void setCurrentBlobId(String newBlobId) {
        // Deleting the old zip before recording the new blobId keeps a stale or partial zip from
        // being installed under the new ID; if the delete fails, the status is left unchanged.
        BGDownloadStatus status = readDownloadStatus();
        if (newBlobId.equals(status.blobId))
            Log.d("BG", "Download blob ID is unchanged");
        else if (!BGHelpers.deleteIfExists(ctx, getDownloadZipPath()))
            Log.e("BG", "Couldn't remove partially downloaded file");
        else {
            status.blobId = newBlobId;
            writeDownloadStatus(status);

            Log.v("BG", String.format("Wrote %s, read %s", newBlobId, readDownloadStatus().blobId));
        }
    }

    private boolean saveBlobData(byte[] data) {
        Log.d("BG", "Saving downloaded blob archive for later install");
        String path = getDownloadZipPath();
        return BGHelpers.saveBytesToFile(ctx, path, data);
    }

    /**
     * Refuses to start while another request is outstanding. A successful response carries the
     * blob as base64 under "blob", which is decoded and written to the zip path; a failed response
     * or undecodable data writes nothing.
     */
    private void beginDownloadingNewBlob(final String blobId) {
        if (currentRequest != null) {
            Log.e("BG", "beginDownloadingNewBlob: request already in progress");
            return;
        }
        Log.v("BG", "Downloading blob " + blobId);
        currentRequest = new BGDirectRequest(JS.obj("cmd", "misc/get-blob", "blob_id", blobId, "omit_user_token", true, "allow_direct_request", true)) {
            @Override
            public void onComplete(JSONObject response) {
                currentRequest = null;
                if (!response.getBoolean("success")) {
                    Log.e("BG", "Download error: " + response);
                    return;
                }

                String blobBase64 = response.getString("blob");
                byte[] blobData = BGHelpers.decodeBase64(blobBase64);
                if (blobData == null)
                    Log.e("BG", "Error decoding blob data for blob " + blobId);
                else
                    saveBlobData(blobData);
            }
        };
    }

    /** 
     * Checks for a newer blob with the given name. If a newer blob is found, it's downloaded in the background. 
     * When the download completes, the new blob is saved for later install with install(). This process is fully encapsulated.
     * This function is called in the constructor, so it's only necessary to call it if you want to do a check on a long-running process.
     */
    public void checkForNewDownload() {
        if (currentRequest != null) {
            Log.d("BG", "Blob request is already in progress");
            return;
        }

        currentRequest = new BGDirectRequest(JS.obj("cmd", "app/get-static-data", "app_id", "goji", "omit_user_token", true, "allow_direct_request", true)) {
            @Override
            public void onComplete(JSONObject response) {
                currentRequest = null;
                if (!response.getBoolean("success")) {
                    Log.e("BG", "Download update error: " + response.getString("reason"));
                    return;
                }

                // Only the "default0" entry of static_data.<blobName> is consulted; for example,
                // {"default0":"abc123"} selects blob abc123.
                String selectedVersion = "default0";
                JSONObject downloadIds = response.pathJSONObject("static_data." + blobName);
                if (downloadIds == null) {
                    Log.e("BG", String.format("Update error for %s: download name %s not set", blobName, blobName));
                }
                else {
                    String blobId = downloadIds.getString(selectedVersion);
                    if (blobId == null) {
                        Log.e("BG", String.format("Update error for %s: version %s not set", blobName, selectedVersion));
                    }
                    else if (blobId.equals(readDownloadStatus().installedBlobId)) {
                        // Already installed, so any downloaded zip is surplus and is removed to
                        // keep install() from extracting it again.
                        Log.d("BG", "Download \"" + blobName + "\" is up to date");
                        BGHelpers.deleteIfExists(ctx, getDownloadZipPath());
                    }
                    else {
                        // Both the recorded blobId and the zip file must match; after a failed
                        // extraction install() deletes the zip, so this test fails and the blob is
                        // fetched again.
                        if (blobId.equals(readDownloadStatus().blobId) && BGHelpers.fileExists(ctx, getDownloadZipPath())) {
                            Log.d("BG", String.format("Blob %s is already downloaded", blobId));
                        }
                        else {
                            Log.d("BG", "Updating downloaded " + blobName + " to " + blobId);
                            setCurrentBlobId(blobId);
                            beginDownloadingNewBlob(blobId);
                        }
                    }
                }
            }
        };        
    }

    /**
     * Stage the downloaded data, if any, for use.
     */
    public boolean install() {
        // Returns false when there is no downloaded zip or a step fails, and true when the blob
        // ends up installed, including when its tree already existed and the zip is simply
        // discarded.
        String downloadedPath = getDownloadZipPath();
        if (!BGHelpers.fileExists(ctx, downloadedPath))
            return false;
        Log.d("BG", "Installing new data");

        // Write to a temporary, then rename to the target.
        String blobId = readDownloadStatus().blobId;
        String installTo = getDownloadPath(blobId);
        if (BGHelpers.fileExists(ctx, installTo))
            Log.d("BG", "Newly downloaded " + blobName + " blob is already installed; discarding downloaded file");
        else {
            // For blob abc123 the zip is extracted to data-<blobName>/abc123.tmp and renamed to
            // data-<blobName>/abc123 only once extraction finishes, so a half-extracted tree is
            // not left at the installed path; a temp tree left over from an earlier attempt is
            // removed first.
            String installToTemp = installTo + ".tmp";
            if (BGHelpers.fileExists(ctx, installToTemp)) {
                Log.v("BG", "Deleting " + installToTemp);
                if (!BGHelpers.deleteRecursivelyIfExists(ctx, installToTemp)) {
                    Log.e("BG", "Couldn't delete " + installToTemp);
                    return false;
                }
            }
            if (!extractZipToDirectory(downloadedPath, installToTemp)) {
                // A zip that cannot be extracted is deleted, so the next check downloads it again
                // instead of retrying the same file.
                if (!BGHelpers.deleteIfExists(ctx, downloadedPath))
                    Log.e("BG", "Couldn't delete " + downloadedPath);
                return false;
            }

            // Make sure that the tree is empty. Then rename.
            if (!BGHelpers.deleteRecursivelyIfExists(ctx, installTo)) {
                Log.e("BG", "Error purging old download tree: " + installTo);
                return false;
            }
            if (!BGHelpers.getFile(ctx, installToTemp).renameTo(BGHelpers.getFile(ctx, installTo))) {
                Log.e("BG", String.format("Error moving %s to %s", installToTemp, installTo));
                return false;
            }

                // Record the installedBlobId
            BGDownloadStatus status = readDownloadStatus();
            // installedBlobId is written only after the rename succeeds, and it must be written
            // before purgeOldDownloads, which keeps only the entry named by installedBlobId.
            status.installedBlobId = blobId;
            writeDownloadStatus(status);

            purgeOldDownloads();
        }

        if (!BGHelpers.deleteIfExists(ctx, downloadedPath))
            Log.e("BG", "Couldn't delete " + downloadedPath);
        return true;
    }

    /**
     * Deletes every entry in the container directory except the installed blob's, which also
     * clears leftover .tmp trees. A null listing, such as for a missing directory, is logged and
     * nothing is deleted.
     */
    private void purgeOldDownloads() {
        String topDirectory = getDownloadContainerPath();
        File[] downloads = BGHelpers.getFile(ctx, topDirectory).listFiles();
        if (downloads == null) {
            Log.e("BG", "Error purging old downloads from " + topDirectory);
            return;
        }

        String currentDownloadId = readDownloadStatus().installedBlobId;
        for (File download : downloads) {
            String downloadName = download.getName();
            if (downloadName.equals(currentDownloadId))
                continue;

            Log.v("BG", "Purging download: " + downloadName);
            String path = topDirectory + "/" + downloadName;
            if (!BGHelpers.deleteRecursivelyIfExists(ctx, path))
                Log.e("BG", "Error purging old download: " + path);
        }
    }

    /**
     * Extracts file entries only, creating parent directories as it goes because directory entries
     * are skipped, and returns false on the first failure. On an IOException or an escaping entry,
     * dest is removed; other failures leave partial output, which install() clears on its next
     * attempt.
     */
    private boolean extractZipToDirectory(String filename, String dest) {
        File destDir = BGHelpers.getFile(ctx, dest);
        // mkdirs returns false when the directory already exists, so isDirectory tells that case
        // apart from a real failure.
        if (!destDir.mkdirs() && !destDir.isDirectory()) {
            Log.e("BG", "Error creating " + destDir);
            return false;
        }

        try (ZipFile zip = new ZipFile(BGHelpers.getFile(ctx, filename), ZipFile.OPEN_READ)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (entry.isDirectory())
                    continue;

                // With dest data-fonts/abc123.tmp, an entry named ../x resolves under data-fonts
                // rather than under data-fonts/abc123.tmp/, so it fails the prefix check below.
                String entryFilename = dest + "/" + entry.getName();
                File entryFile = BGHelpers.getFile(ctx, entryFilename);
                // Reject entries whose names would place them outside the destination directory
                if (!entryFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                    Log.e("BG", "Zip entry outside of target directory: " + entry.getName());
                    BGHelpers.deleteRecursivelyIfExists(ctx, dest);
                    return false;
                }
                File parentDirectory = entryFile.getParentFile();
                parentDirectory.mkdirs();
                if (!parentDirectory.isDirectory()) {
                    Log.e("BG", "Error creating " + parentDirectory);
                    return false;
                }

                InputStream stream = zip.getInputStream(entry);
                // Each entry is read fully into memory before it is written, so an entry's size is
                // bounded by available heap.
                byte[] fileData = BGHelpers.readBytesFromStream(stream);
                stream.close();
                if (!BGHelpers.saveBytesToFile(ctx, entryFilename, fileData)) {
                    Log.e("BG", "Error writing " + entryFilename);
                    return false;
                }
            }

            return true;
        }
        catch (IOException ex) {
            Log.e("BG", "Error opening downloaded data: " + ex);

            // Clean up, in case we created some files
            BGHelpers.deleteRecursivelyIfExists(ctx, dest);
            return false;
        }
    }
}
