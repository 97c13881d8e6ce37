// Stand-in for the unserved com.aspose.words library: written from this project's calls alone.
package com.aspose.words;

public class HtmlSaveOptions {
    public void setExportImagesAsBase64(boolean value) { }
    public void setExportFontsAsBase64(boolean value) { }
    public void setExportRelativeFontSize(boolean value) { }
    public void setCssStyleSheetType(int type) { }
}
