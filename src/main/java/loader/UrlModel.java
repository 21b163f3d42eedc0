package loader;

import com.bumptech.glide.load.model.GlideUrl;

/**
 * A remote http or https url as a model; UriModelLoader hands these to its url loader.
 */
public class UrlModel extends GlideUrl {

  public UrlModel(String url) {
    super(url);
  }
}
