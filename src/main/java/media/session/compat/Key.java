package media.session.compat;

/** Identifies a remote caller of a media session; implementations compare by package, pid and uid. */
public interface Key {
}
