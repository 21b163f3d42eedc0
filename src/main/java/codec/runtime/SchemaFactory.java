package codec.runtime;

/** Creates the schemas of the registries' messages. */
public interface SchemaFactory {
}
