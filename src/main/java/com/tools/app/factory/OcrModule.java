/*
 * Holds the state and shared behavior behind an OCR screen. A host builds the tips, content and
 * footer views, then calls start or restore. Results arrive through Callback and FileListener.
 * setupFooter wires the PDF and Word buttons to exportPdf and exportFile. Exported files leave
 * through a share chooser with a FileProvider URI. save stores getSaveResultJsonString as the
 * Document's data, reusing one Document so that repeated saves update one record.
 */
package com.tools.app.factory;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.FileProvider;

import com.tools.app.R;
import com.tools.app.common.DocumentDb;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import databinding.ActionBarBinding;
import databinding.TipsBinding;
import model.Document;

/** The base of the OCR modules: shared state, footer, tips, sharing and saving. */
public abstract class OcrModule {
    /**
     * Given whether recognition succeeded. OcrActivity previews on true and shows a toast on
     * false.
     */
    public interface Callback { void onResult(boolean success); }

    /**
     * Given the new result file's path and type. OcrActivity previews only when the path is
     * non-empty.
     */
    public interface FileListener { void onFileChanged(String path, String type); }

    private final String tag;
    private final Context context;
    private ActionBarBinding footerBinding;
    private ArrayList<String> images;
    /**
     * Empty until there is a result file.
     */
    private String filePath = "";
    private String fileType = "";
    /**
     * Null until the first save or a restore. On restore, OcrActivity sets it from DocumentDb.get,
     * which may return null.
     */
    private Document document;
    private Callback callback;
    private FileListener fileListener;

    public OcrModule(String tag, Context context) {
        this.tag = tag;
        this.context = context;
    }

    public abstract void start(ArrayList<String> images);
    public abstract View createContentView();
    public abstract View createFooterView();
    public abstract View createTipsView();
    public abstract void previewOnline();
    public abstract void exportPdf();
    public abstract void restore();
    public abstract String getSaveResultJsonString();
    public abstract List<String> getResultTexts();

    public boolean isConvertModule() { return false; }

    /** Only a text module exports texts. */
    public void exportFile(List<String> texts) { }

    protected void setupFooter(ActionBarBinding binding) {
        footerBinding = binding;
        binding.getActionPdf().setOnClickListener(v -> exportPdf());
        // Passes the current texts to exportFile, which does nothing unless a subclass overrides
        // it.
        binding.getActionWord().setOnClickListener(v -> exportFile(getResultTexts()));
    }

    protected TipsBinding inflateTips() {
        return TipsBinding.inflate(LayoutInflater.from(context), null, false);
    }

    protected void setupTips(TipsBinding binding) {
        binding.getTips().setText(R.string.tips);
    }

    protected void onPdfExported(File file) { onFileExported(file); }

    protected void onFileExported(File file) {
        // getUriForFile throws unless the authority matches a declared provider and the file lies
        // under a path that provider shares.
        Uri uri = FileProvider.getUriForFile(context, "com.tools.app.fileprovider", file);
        Intent send = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(send, file.getName()));
    }

    protected void save() {
        if (document == null) {
            // With id 0, DocumentDb.save inserts the record and then writes the new id back here.
            document = new Document(0, tag, null);
        }
        document.setData(getSaveResultJsonString());
        // A new helper each time; save closes it after writing.
        new DocumentDb(context).save(document);
    }

    public String getTag() { return tag; }
    public Context getContext() { return context; }
    public ActionBarBinding getFooterBinding() { return footerBinding; }
    public ArrayList<String> getImages() { return images; }
    public void setImages(ArrayList<String> images) { this.images = images; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getFileType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }
    public Document getDocument() { return document; }
    public void setDocument(Document document) { this.document = document; }
    public Callback getCallback() { return callback; }
    public void setCallback(Callback callback) { this.callback = callback; }
    public FileListener getFileListener() { return fileListener; }
    public void setFileListener(FileListener fileListener) { this.fileListener = fileListener; }
}
