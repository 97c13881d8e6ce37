// Stand-in for the unserved com.aspose.words library: written from this project's calls alone.
package com.aspose.words;

import java.util.List;

public class NodeCollection {
    private final List<Node> nodes;

    NodeCollection(List<Node> nodes) { this.nodes = nodes; }

    public int getCount() { return nodes.size(); }
    public Node get(int index) { return nodes.get(index); }
}
