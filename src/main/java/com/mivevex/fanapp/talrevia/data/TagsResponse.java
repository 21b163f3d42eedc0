package com.mivevex.fanapp.talrevia.data;

import com.mivevex.fanapp.discover.data.Tag;

import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

/**
 * Response holding a list of tags.
 */
public class TagsResponse extends EmptyResponse {

    private List<Tag> tags;

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Tag> getTags() {
        return tags;
    }
}
