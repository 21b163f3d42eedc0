package com.mivevex.androix;

import androidx.core.content.FileProvider;

/**
 * Exports a fileprovider that can be used with {@link androidx.core.content.FileProvider FileProvider.getUriForFile}.
 * This can be used for creating a {@link android.content.Intent Intent} that allows external applications access
 * to read files related to sharing.
 */
public class ShareFileProvider extends FileProvider {
}
