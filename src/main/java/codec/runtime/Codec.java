package codec.runtime;

/** A shared serializer or deserializer that the registries hand out. */
public interface Codec {
}
