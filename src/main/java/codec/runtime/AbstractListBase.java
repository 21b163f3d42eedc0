package codec.runtime;

/**
 * A {@link ProtoList} based on {@link AbstractCollectionBase}.
 */
public class AbstractListBase
    extends AbstractCollectionBase
    implements ProtoList {
}
