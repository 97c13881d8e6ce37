// Stand-in for the unserved com.aspose.words library: written from this project's calls alone.
package com.aspose.words;

public class Section {
    private final PageSetup pageSetup = new PageSetup();

    public PageSetup getPageSetup() { return pageSetup; }
}
