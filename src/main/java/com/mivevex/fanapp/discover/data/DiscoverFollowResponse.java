/*
 * Response wrapper for one boolean follow state, which reads false when the body omits it.
 */
package com.mivevex.fanapp.discover.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class DiscoverFollowResponse extends EmptyResponse
{
  private boolean isFollowing;

  public boolean getIsFollowing()
  {
    return isFollowing;
  }

}
