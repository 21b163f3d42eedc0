/*
 * Response wrapper whose only payload is a DiscoverCustomizations object; the getter returns null
 * when the body omits it.
 */
package com.mivevex.fanapp.discover.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class DiscoverCustomizationsResponse extends EmptyResponse
{
  private DiscoverCustomizations discoverCustomizations;

  public DiscoverCustomizations getCustomizations()
  {
    return this.discoverCustomizations;
  }

}
