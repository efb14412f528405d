package com.elvaza.kate.photoupload;

import java.io.File;
import java.util.ArrayList;

/**
 * What a DocUploader reports, on its worker thread. file is the uploaded file (null for a uri).
 */
public abstract class DocUploadCallback {
    /** docs: the saved documents (api.Doc). */
    public abstract void uploadFinished(ArrayList docs, File file);

    public abstract void uploadFailed(File file);
}
