package codec.runtime;

/** An empty base class. */
public class EmptyHolder {}
