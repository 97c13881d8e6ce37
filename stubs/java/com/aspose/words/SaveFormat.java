// Stand-in for the unserved com.aspose.words library: written from this project's calls alone.
package com.aspose.words;

public final class SaveFormat {
    public static final int DOC = 10;
    public static final int DOCX = 20;
    public static final int PDF = 40;

    private SaveFormat() {
    }
}
