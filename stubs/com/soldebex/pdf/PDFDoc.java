// Replacement of the outside PDF SDK (com.soldebex) for this build: a PDF document, opened,
// changed and saved through Apache PDFBox.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.struct.STree;
import com.soldebex.pdf.utils.BookmarkManager;
import com.soldebex.sdf.SDFDoc;
import com.soldebex.sdf.SecurityHandler;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class PDFDoc {
    private final String path;
    private PDDocument pd;
    private SecurityHandler newSecurity;
    private boolean removeSecurity;
    private String password = "";
    /** User bookmarks live with the open document; BookmarkManager imports and exports them. */
    private final List<BookmarkManager.UserBookmark> userBookmarks = new ArrayList<>();

    /** Opens the file. A file that needs a password is opened later by initStdSecurityHandler. */
    public PDFDoc(String path) {
        this.path = path;
        try {
            pd = PDDocument.load(new File(path), "");
        } catch (InvalidPasswordException e) {
            pd = null;
        } catch (IOException e) {
            throw new PDFNetException("Cannot open " + path, e);
        }
    }

    /** True when the document opened without a password. */
    public boolean initSecurityHandler() {
        return pd != null;
    }

    /** Opens a protected document with its password; false when the password is wrong. */
    public boolean initStdSecurityHandler(String password) {
        if (pd != null) return true;
        try {
            pd = PDDocument.load(new File(path), password);
            this.password = password;
            return true;
        } catch (InvalidPasswordException e) {
            return false;
        } catch (IOException e) {
            throw new PDFNetException("Cannot open " + path, e);
        }
    }

    public PDDocument getPDDocument() {
        if (pd == null) throw new PDFNetException("The document is not open: password needed");
        return pd;
    }

    public String getFileName() {
        return path;
    }

    public void setSecurityHandler(SecurityHandler handler) {
        newSecurity = handler;
        removeSecurity = false;
    }

    public void removeSecurity() {
        removeSecurity = true;
        newSecurity = null;
    }

    /**
     * Writes the whole document, whatever the mode, to a temporary file beside the target, then
     * moves it over the target, so a document can be saved over the file it was read from. A
     * protected document keeps its user password (with every permission) unless its security was
     * removed or replaced.
     */
    public void save(String target, SDFDoc.SaveMode mode, Object progress) {
        PDDocument doc = getPDDocument();
        File out = new File(target);
        File tmp = new File(target + ".save");
        try {
            if (removeSecurity) {
                doc.setAllSecurityToBeRemoved(true);
            } else if (newSecurity != null) {
                doc.protect(newSecurity.toPolicy());
            } else if (doc.isEncrypted()) {
                SecurityHandler same = new SecurityHandler();
                same.e(password);
                doc.protect(same.toPolicy());
            }
            doc.save(tmp);
            Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            tmp.delete();
            throw new PDFNetException("Cannot save " + target, e);
        }
    }

    public void close() {
        try {
            if (pd != null) pd.close();
        } catch (IOException e) {
            throw new PDFNetException("Cannot close " + path, e);
        }
        pd = null;
    }

    public int getPageCount() {
        return getPDDocument().getNumberOfPages();
    }

    /** The page numbered from 1, or null when there is no such page. */
    public Page getPage(int pageNumber) {
        if (pageNumber < 1 || pageNumber > getPageCount()) return null;
        return new Page(this, getPDDocument().getPage(pageNumber - 1), pageNumber);
    }

    public PageIterator getPageIterator() {
        return new PageIterator(this, 1);
    }

    public PageIterator getPageIterator(int pageNumber) {
        return new PageIterator(this, pageNumber);
    }

    /** The first top-level outline entry; invalid when the document has no outline. */
    public Bookmark getFirstBookmark() {
        PDDocumentOutline outline = getPDDocument().getDocumentCatalog().getDocumentOutline();
        return new Bookmark(this, outline == null ? null : outline.getFirstChild());
    }

    public STree getStructTree() {
        return new STree(this, getPDDocument().getDocumentCatalog().getStructureTreeRoot());
    }

    public List<BookmarkManager.UserBookmark> getUserBookmarks() {
        return userBookmarks;
    }

    /** Adds a form field to the document's form. Types: 0 push button, 1 check box, 2 radio
     * button, 3 text, 4 choice, 5 signature. */
    public Field fieldCreate(String name, int type) {
        PDDocument doc = getPDDocument();
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
        if (form == null) {
            form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
        }
        COSArray fields = (COSArray) form.getCOSObject().getDictionaryObject(COSName.FIELDS);
        if (fields == null) {
            fields = new COSArray();
            form.getCOSObject().setItem(COSName.FIELDS, fields);
        }
        COSDictionary field = new COSDictionary();
        field.setString(COSName.T, name);
        field.setItem(COSName.FT, type <= 2 ? COSName.BTN : type == 3 ? COSName.TX : type == 4 ? COSName.CH : COSName.SIG);
        if (type == 0) field.setInt(COSName.FF, 1 << 16);
        if (type == 2) field.setInt(COSName.FF, 1 << 15);
        fields.add(field);
        return new Field(field);
    }
}
