/*
 * Response body carrying art IDs; getArtIDs returns an empty list instead of null when none
 * arrive.
 */
package com.mivevex.fanapp.discover.data;

import java.util.ArrayList;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

public class DiscoverArtsResponse extends EmptyResponse
{
  private List<Long> artIDs;

  private DiscoverArtsResponse()
  {
  }

  public List<Long> getArtIDs()
  {
    return this.artIDs == null ? new ArrayList<>() : this.artIDs;
  }

}
