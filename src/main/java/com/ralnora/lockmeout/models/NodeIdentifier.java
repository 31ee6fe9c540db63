package com.ralnora.lockmeout.models;

/**
 * How to find a browser's view: type 1 matches the view id resource name, 2 the content
 * description and 3 the text.
 */
public class NodeIdentifier {
    private final String identifier;
    private final int type;

    public NodeIdentifier(String identifier, int type) {
        this.identifier = identifier;
        this.type = type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getType() {
        return type;
    }
}
