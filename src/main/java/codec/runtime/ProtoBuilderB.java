/*
 * Builder starting from ProtoMessageBData's default instance; the marker argument is ignored.
 */
package codec.runtime;

public final class ProtoBuilderB extends GeneratedBuilder implements MessageLite {
    public ProtoBuilderB(Marker marker) {
        super(ProtoMessageBData.getDefaultInstance());
    }
}
