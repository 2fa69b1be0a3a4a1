/*
 * Handles a tap in a file picker list for the action menu fragment in one of three ways, chosen by
 * kind. Kind 1 stores the picked image's path in the open image, OCR or ML OCR step editor. Kind 0
 * imports the picked sound into the app's private sound folder and selects it in the sound step
 * editor. Any other kind loads a thumbnail and shows it as an image preview. Each branch does
 * nothing while the fragment's allowBack is already true, and kinds 0 and 1 set it before working,
 * so a second tap is ignored.
 */
package com.welralio.secondfrep;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PickerItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Chooses the branch in onItemClick: 0 imports a sound, 1 stores an image path, and anything
     * else shows an image preview.
     */
    public final int kind;
    public final ActionMenuFragment editor;

    public PickerItemClickListener(ActionMenuFragment editor, int kind) {
        this.kind = kind;
        this.editor = editor;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        switch (kind) {
            case 1: {
                ActionMenuFragment editor = this.editor;
                // allowBack acts as a one-shot guard: it is set here, before dismissPending, so a
                // repeated tap on the list does nothing.
                if (!editor.allowBack) {
                    editor.allowBack = true;
                    StorageLocation fileEntry = (StorageEntry) parent.getItemAtPosition(position);
                    // The path is applied only when actionMode is 8; otherwise the tap just ends
                    // in dismissPending.
                    if (fileEntry != null && editor.actionMode == 8) {
                        UnitEditorView editorView = editor.editorView;
                        if (editorView != null) {
                            // The three editor types are handled alike: the path goes under the
                            // imagepath: key of the editor's variable state, and the editor is
                            // marked changed. Any other editor type is left untouched.
                            if (editorView instanceof UnitEditorImageView) {
                                ImageUnitEditor imageEditor = (UnitEditorImageView) editorView;
                                imageEditor.varState.setKeyValue("imagepath:", fileEntry.getPath());
                                imageEditor.setMemoryControlChanged(true);
                            } else if (editorView instanceof UnitEditorVarOCRView) {
                                ImageUnitEditor ocrEditor = (UnitEditorVarOCRView) editorView;
                                ocrEditor.varState.setKeyValue("imagepath:", fileEntry.getPath());
                                ocrEditor.setMemoryControlChanged(true);
                            } else if (editorView instanceof UnitEditorMLOCRView) {
                                ImageUnitEditor mlOcrEditor = (UnitEditorMLOCRView) editorView;
                                mlOcrEditor.varState.setKeyValue("imagepath:", fileEntry.getPath());
                                mlOcrEditor.setMemoryControlChanged(true);
                            }
                        }
                    }
                    // Called for every kind 1 tap that passes the guard, whether or not a path was
                    // stored.
                    editor.dismissPending();
                }
                break;
            }
            default: {
                ActionMenuFragment menuFragment = this.editor;
                // Unlike the other kinds, this branch leaves allowBack false, so later taps can
                // show further previews.
                if (!menuFragment.allowBack) {
                    StorageEntry fileEntry = (StorageEntry) parent.getItemAtPosition(position);
                    // Zero width and height are passed as the requested size. A null thumbnail
                    // skips the activity notice but is still handed to showImagePreview.
                    Bitmap thumbnail = StorageEntry.loadThumbnail(menuFragment.getContext(), fileEntry, 0, 0);
                    if (thumbnail != null) {
                        MainActivity mainActivity = menuFragment.getMainActivity();
                        if (mainActivity != null) {
                            mainActivity.onImageSelected(thumbnail.getWidth(), thumbnail.getHeight(), fileEntry);
                        }
                    }
                    menuFragment.showImagePreview(thumbnail, fileEntry, false);
                }
                break;
            }
            case 0: {
                ActionMenuFragment editor = this.editor;
                if (!editor.allowBack) {
                    editor.allowBack = true;
                    StorageEntry file = (StorageEntry) parent.getItemAtPosition(position);
                    // Outside action mode 8, or without a sound step editor open, the tap only
                    // leads to dismissPending.
                    if (editor.actionMode == 8) {
                        UnitEditorSoundView soundView;
                        UnitEditorView viewHolder = editor.editorView;
                        if (viewHolder != null && viewHolder instanceof UnitEditorSoundView && (soundView = (UnitEditorSoundView) viewHolder) != null) {
                            // A plain file is opened through a file Uri; any other entry is played
                            // from the Uri kept in its secondary field. The player is used only to
                            // read the duration.
                            MediaPlayer mediaPlayer = file.isFile() ? MediaPlayer.create(soundView.getContext(), Uri.fromFile((File) file.location)) : MediaPlayer.create(soundView.getContext(), (Uri) file.secondary);
                            // A player that cannot be created, or that reports no positive
                            // duration, counts as unreadable. Anything over 10000 milliseconds
                            // (ten seconds) is rejected as too long.
                            if (mediaPlayer == null || mediaPlayer.getDuration() <= 0) {
                                editor.showSnackbar(null, R.string.sound_unreadable, R.color.warn1);
                            } else if (mediaPlayer.getDuration() > 10000) {
                                editor.showSnackbar(null, R.string.sound_too_long, R.color.warn1);
                            } else {
                                int lastDotPos;
                                String normalizedPath;
                                StorageEntry dirEntry;
                                boolean successful;
                                FileOutputStream outputStream;
                                AssetFileDescriptor assetFd = null;
                                InputStream inputStream = null;
                                Context context = soundView.getContext();
                                // Copies go to the app's private folder f2snd, which getDir
                                // creates if it is absent.
                                File targetDir = soundView.getContext().getDir("f2snd", Context.MODE_PRIVATE);
                                File copiedFile = null;
                                if (file.getDisplayName() != null && file.getDisplayName().length() > 0 && targetDir != null) {
                                    // The name is split at its last dot. For example, song.v2.mp3
                                    // gives the base song.v2 and the extension .mp3, and a name
                                    // without a dot gets an empty extension.
                                    lastDotPos = file.getDisplayName().lastIndexOf(".");
                                    String fileName = file.getDisplayName();
                                    String namePart = lastDotPos >= 0 ? fileName.substring(0, lastDotPos) : fileName;
                                    String extPart = lastDotPos < 0 ? "" : file.getDisplayName().substring(lastDotPos);
                                    dirEntry = new StorageEntry(targetDir);
                                    // Only the base name goes through sanitizeName. The extension is
                                    // appended unchanged.
                                    if (dirEntry.isFolder() && extPart != null && (normalizedPath = StorageEntry.sanitizeName(namePart)) != null && normalizedPath.length() > 0) {
                                        normalizedPath = normalizedPath.concat(extPart);
                                        try {
                                            if (file.isFile()) {
                                                // A plain file is read directly. Other entries are
                                                // read through the content resolver only on Android
                                                // 10 (Q) and later; below that no stream is opened
                                                // and the import fails.
                                                inputStream = new FileInputStream((File) file.location);
                                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context != null) {
                                                ContentResolver contentResolver = context.getContentResolver();
                                                if (contentResolver != null) {
                                                    assetFd = contentResolver.openAssetFileDescriptor((Uri) file.secondary, "r");
                                                }
                                            }
                                        }
                                        catch (FileNotFoundException ignored) {}
                                        if (assetFd != null) {
                                            try {
                                                inputStream = assetFd.createInputStream();
                                            }
                                            catch (IOException ignored) {}
                                        }
                                        // Without an input stream nothing is written and
                                        // copiedFile stays null. From here on, namePart holds the
                                        // folder's full path and targetDir becomes the destination
                                        // file.
                                        if (inputStream != null && (namePart = dirEntry.getFullPath()) != null) {
                                            targetDir = new File(namePart, normalizedPath);
                                            try {
                                                // The destination is opened with append false, so an
                                                // earlier sound with the same sanitized name is
                                                // overwritten.
                                                outputStream = new FileOutputStream(targetDir, false);
                                            }
                                            catch (FileNotFoundException ignored) {
                                                outputStream = null;
                                            }
                                            // Only the result of FileUtils.copy decides whether
                                            // the import counts as done.
                                            successful = FileUtils.copy(inputStream, outputStream);
                                            try {
                                                inputStream.close();
                                            }
                                            catch (IOException ignored) {}
                                            // The asset descriptor is closed after its stream, and
                                            // only when the content resolver path was used.
                                            if (assetFd != null) {
                                                try {
                                                    assetFd.close();
                                                }
                                                catch (IOException ignored) {}
                                            }
                                            if (successful) {
                                                copiedFile = targetDir;
                                            }
                                        }
                                    }
                                }
                                // Every failed step above, from an empty display name to a failed
                                // copy, ends in this one import-failed notice.
                                if (copiedFile == null) {
                                    editor.showSnackbar(null, R.string.sound_import_failed, R.color.warn1);
                                } else {
                                    // The editor's sound list is reloaded before the adapter is
                                    // told, so the new file is present and can be selected by its
                                    // file name.
                                    soundView.reloadSounds();
                                    if (soundView.adapter != null) {
                                        soundView.adapter.notifyDataSetChanged();
                                    }
                                    // The changed flag is set only when the selection changes.
                                    if (soundView.selectSound(copiedFile.getName())) {
                                        soundView.setMemoryControlChanged(true);
                                    }
                                }
                            }
                            // The player is released once its duration has been checked, whether
                            // the import worked or not.
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                        }
                    }
                    // Runs for every kind 0 tap that passes the guard, after the import or its
                    // failure notice.
                    editor.dismissPending();
                }
                break;
            }
        }
    }
}
