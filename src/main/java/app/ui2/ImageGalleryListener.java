package app.ui2;

/**
 * A scrolling container holding an image gallery: while the gallery is being swiped, the container
 * must not take the touch for its own scrolling.
 */
public interface ImageGalleryListener {
    void setInterceptDisabled(boolean disabled);
}
