package codec.runtime;

/** Verifies the numbers of an enum field; the message infos carry one per enum field. */
public interface ValueVerifier {
}
